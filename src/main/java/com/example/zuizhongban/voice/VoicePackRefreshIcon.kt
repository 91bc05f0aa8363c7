/*
 * Holds one composable lambda that draws the filled Refresh icon in a fixed blue tint, so every
 * caller reuses the same instance.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val VoicePackRefreshIcon: @Composable () -> Unit =
    @Composable
    {
        // The content description labels the icon in Compose semantics, so lookups by content
        // description, such as AppHost's composeClick, can find it.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新",
            tint = Color(0xFF4A90E2),
        )
    }
