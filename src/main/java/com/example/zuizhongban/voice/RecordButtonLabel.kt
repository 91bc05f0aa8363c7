/*
 * Stores the record button text as a RowScope composable lambda, the content type that a Material3
 * Button takes.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val RecordButtonLabel: @Composable RowScope.() -> Unit =
    @Composable
    {
        // White text needs a non-white container behind it to stay visible.
        Text(
            text = "录音",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
