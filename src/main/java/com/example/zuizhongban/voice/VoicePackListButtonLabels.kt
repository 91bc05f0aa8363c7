/*
 * Holds button labels as RowScope lambdas for Button content slots. Each one draws white,
 * medium-weight text; retryLabel and errorRowRetryLabel render exactly the same thing.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared button contents used by the voice pack list screen.
object VoicePackListButtonLabels {
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
      color = Color.White,
      fontWeight = FontWeight.Medium
    )
  }

  internal val errorRowRetryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
      color = Color.White,
      fontWeight = FontWeight.Medium
    )
  }

  /**
   * Unlike the retry labels, this one fixes its size at 14 sp instead of using the inherited text
   * size.
   */
  internal val floatingWindowLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "浮窗",
      color = Color.White,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium
    )
  }
}
