package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable lambdas used by the voice pack activity: theme -> surface -> app.
object VoicePackActivityContent {
  internal val appContent: @Composable () -> Unit = {
    VoicePackApp()
  }

  internal val surfaceContent: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
      content = appContent
    )
  }

  /**
   * This is the outermost wrapper. MaterialTheme supplies the colorScheme that surfaceContent reads for
   * its background, so it has to enclose it.
   */
  internal val themedContent: @Composable () -> Unit = {
    MaterialTheme(content = surfaceContent)
  }
}
