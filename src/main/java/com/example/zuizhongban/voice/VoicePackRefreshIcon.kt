package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal val VoicePackRefreshIcon: @Composable () -> Unit =
    @Composable
    {
        val imageVector: ImageVector = Icons.Default.Refresh
        val contentDescription: String = "刷新"
        // Shares its tint value with the 同意 label, so changing one color without the other splits
        // that pairing.
        val tint: Color = Color(4283076834L)
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = tint,
        )
    }
