/*
 * Keeps each piece of UI as a composable lambda stored once in the object, so screens can pass the
 * same value straight into a content slot. Two pairs match exactly: appContent with appContentAlt,
 * and bottomSpacer with bottomSpacerAlt.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the voice detail screen.
object VoiceDetailScreenParts {
  /**
   * Renders VoicePackApp with no theme or surface around it, so the caller has to supply any
   * wrapping.
   */
  internal val appContent: @Composable () -> Unit = {
    VoicePackApp()
  }

  internal val appContentAlt: @Composable () -> Unit = {
    VoicePackApp()
  }

  /**
   * The RowScope receiver fits a Button content slot. No color is set, so the text takes the
   * content color the enclosing button provides.
   */
  internal val plainRetryLabel: @Composable RowScope.() -> Unit = {
    Text("重试")
  }

  /**
   * The LazyItemScope receiver fits the content of a lazy list item, adding one 100 dp blank item
   * wherever it is placed.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(100.dp))
  }

  internal val retryText: @Composable () -> Unit = {
    Text("重试")
  }

  /**
   * The white tint is fixed and ignores the theme, so the arrow only stands out on a dark or
   * colored background.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = "返回",
      tint = Color.White
    )
  }

  internal val bottomSpacerAlt: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(100.dp))
  }

  /**
   * Uses the theme's onPrimary so the label contrasts with a primary-colored button, unlike
   * plainRetryLabel.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "重试",
      color = MaterialTheme.colorScheme.onPrimary
    )
  }
}
