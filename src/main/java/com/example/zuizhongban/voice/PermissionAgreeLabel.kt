/*
 * Stores the agree text as a composable lambda with a RowScope receiver, so it fits Row-based
 * slots.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val PermissionAgreeLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
        // Blue contrasts with the grey text of PermissionCancelLabel.
        Text(
            text = "同意",
            color = Color(0xFF4A90E2),
            fontWeight = FontWeight.Medium,
        )
    }
