/*
 * Stores the cancel text as a composable lambda with a RowScope receiver, the same type as
 * PermissionAgreeLabel.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val PermissionCancelLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
        // The weight matches the agree label, and only the grey colour differs.
        Text(
            text = "取消",
            color = Color(0xFF666666),
            fontWeight = FontWeight.Medium,
        )
    }
