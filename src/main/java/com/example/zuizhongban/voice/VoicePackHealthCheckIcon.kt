/*
 * Stores the health check info icon as a composable lambda with no receiver.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val VoicePackHealthCheckIcon: @Composable () -> Unit =
    @Composable
    {
        // The icon has a fixed grey-blue tint, and screen readers announce its content
        // description.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = "健康检查",
            tint = Color(0xFF7B8D9E),
        )
    }
