package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal val VoicePackBackIcon: @Composable () -> Unit =
    @Composable
    {
        val imageVector: ImageVector = Icons.Default.ArrowBack
        // A non-null contentDescription is what screen readers announce; the tint value equals the
        // 权限申请 heading color, so keep them in step.
        val contentDescription: String = "返回"
        val tint: Color = Color(4279900698L)
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = tint,
        )
    }
