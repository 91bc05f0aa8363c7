/*
 * Stores the body text of the permission request as a composable lambda with no receiver.
 */
package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal val PermissionDialogMessage: @Composable () -> Unit =
    @Composable
    {
        // A 20sp line height over 14sp text adds space between wrapped lines.
        Text(
            text = "您现在使用语音包，需要申请录音、内部存储等权限，请点击同意授予权限。",
            color = Color(0xFF666666),
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
