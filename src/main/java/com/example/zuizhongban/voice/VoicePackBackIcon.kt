/*
 * Stores the back arrow icon as a composable lambda with no receiver, so it fits a navigation icon
 * slot.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val VoicePackBackIcon: @Composable () -> Unit =
    @Composable
    {
        // Screen readers speak the content description as the icon's label.
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
            tint = FocusPrimary,
        )
    }
