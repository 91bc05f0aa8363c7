package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each field points at one top-level val, so every caller shares a single lambda instance;
 * lambda_1 to lambda_6 need a RowScope receiver, lambda_7 and lambda_8 none.
 */
object ComposableSingletons_VoicePackListScreenKt {
  internal val lambda_1: @Composable RowScope.() -> Unit = VoicePackListButtonLabels.retryLabel

  internal val lambda_2: @Composable RowScope.() -> Unit = VoicePackListButtonLabels.errorRowRetryLabel

  internal val lambda_3: @Composable RowScope.() -> Unit = VoicePackListButtonLabels.floatingWindowLabel

  internal val lambda_4: @Composable RowScope.() -> Unit = ComposableSingletons_VoicePackListScreenKt_4

  internal val lambda_5: @Composable RowScope.() -> Unit = ComposableSingletons_VoicePackListScreenKt_5

  internal val lambda_6: @Composable RowScope.() -> Unit = ComposableSingletons_VoicePackListScreenKt_6

  internal val lambda_7: @Composable () -> Unit = ComposableSingletons_VoicePackListScreenKt_7

  internal val lambda_8: @Composable () -> Unit = ComposableSingletons_VoicePackListScreenKt_8
}
