package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

internal val PermissionDialogMessage: @Composable () -> Unit =
    @Composable
    {
        val text: String = "您现在使用语音包，需要申请录音、内部存储等权限，请点击同意授予权限。"
        val color: Color = Color(4284900966L)
        val fontSize: TextUnit = 14.sp
        // 20.sp line height over 14.sp text leaves about 6.sp between wrapped lines of this long
        // permission sentence; color matches the 取消 label.
        val lineHeight: TextUnit = 20.sp
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
        )
    }
