/*
 * Shows black text with no explicit font size; as a RowScope extension, invoke is callable only
 * within a RowScope receiver.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// content = { Text("重试", color = Color.Black) }
private object FavoriteScreenRetryText {
    @Composable
    operator fun RowScope.invoke() {
        Text("重试", color = Color.Black)
    }
}
