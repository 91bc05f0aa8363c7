/*
 * Shows a small rounded badge whose text and colours come from VipLimitManager's usage info, read
 * directly during composition.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 标题栏中的VIP/今日播放次数标签，每次重组时重新读取
 */
@Composable
fun VipStatusIndicator() {
    val context = LocalContext.current
    // The result is not remembered, so getUsageInfo runs again on every recomposition of this
    // composable.
    val usageInfo = VipLimitManager.getInstance(context).getUsageInfo()

    // isVip chooses both the badge background and the text colour below, so the two always switch
    // together.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (usageInfo.isVip) Color(0xFFFFD700) else Color(0xFFF0F0F0)
    ) {
        Text(
            text = usageInfo.getPlayStatusText(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            fontSize = 11.sp,
            color = if (usageInfo.isVip) Color(0xFF5D4037) else Color(0xFF666666)
        )
    }
}
