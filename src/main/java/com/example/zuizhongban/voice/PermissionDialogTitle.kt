/*
 * Stores the heading of the permission dialog as a composable lambda with no receiver.
 */
package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val PermissionDialogTitle: @Composable () -> Unit =
    @Composable
    {
        // FocusPrimary comes from this package without an import, and it also tints
        // VoicePackBackIcon.
        Text(
            text = "权限申请",
            color = FocusPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
