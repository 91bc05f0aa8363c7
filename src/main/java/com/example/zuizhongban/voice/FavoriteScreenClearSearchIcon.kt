/*
 * Draws a gray Clear icon with a content description; calling the object like a function emits it
 * at the call site.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object FavoriteScreenClearSearchIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Clear, "清空", tint = Color.Gray)
    }
}
