package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable lambdas used by the voice pack activity: theme -> surface -> app.
object `ComposableSingletons$VoicePackActivityKt` {
  internal val lambda_1: @Composable () -> Unit = {
    VoicePackApp()
  }

  internal val lambda_2: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
      content = lambda_1
    )
  }

  /**
   * This is the outermost wrapper. MaterialTheme supplies the colorScheme that lambda_2 reads for
   * its background, so it has to enclose it.
   */
  internal val lambda_3: @Composable () -> Unit = {
    MaterialTheme(content = lambda_2)
  }
}
