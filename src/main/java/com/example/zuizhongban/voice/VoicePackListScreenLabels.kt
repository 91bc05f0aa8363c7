package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each field points at one top-level val, so every caller shares a single lambda instance;
 * retryLabel to permissionCancelLabel need a RowScope receiver, the two permissionDialog ones none.
 */
object VoicePackListScreenLabels {
  internal val retryLabel: @Composable RowScope.() -> Unit = VoicePackListButtonLabels.retryLabel

  internal val errorRowRetryLabel: @Composable RowScope.() -> Unit = VoicePackListButtonLabels.errorRowRetryLabel

  internal val floatingWindowLabel: @Composable RowScope.() -> Unit = VoicePackListButtonLabels.floatingWindowLabel

  internal val recordLabel: @Composable RowScope.() -> Unit = RecordButtonLabel

  internal val permissionAgreeLabel: @Composable RowScope.() -> Unit = PermissionAgreeLabel

  internal val permissionCancelLabel: @Composable RowScope.() -> Unit = PermissionCancelLabel

  internal val permissionDialogTitle: @Composable () -> Unit = PermissionDialogTitle

  internal val permissionDialogMessage: @Composable () -> Unit = PermissionDialogMessage
}
