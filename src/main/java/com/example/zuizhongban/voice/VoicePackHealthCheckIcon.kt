package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal val VoicePackHealthCheckIcon: @Composable () -> Unit =
    @Composable
    {
        val imageVector: ImageVector = Icons.Default.Info
        // A non-null description makes this Info glyph announced as 健康检查 rather than treated as
        // decorative; its tint appears only here.
        val contentDescription: String = "健康检查"
        val tint: Color = Color(4286287262L)
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = tint,
        )
    }
