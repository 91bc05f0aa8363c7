/*
 * Draws a white ArrowBack icon with an accessibility description; the invoke operator lets callers
 * write FavoriteScreenBackIcon() like a composable function.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 使用单例包装 Lambda，确保 Compose 始终使用同一实例
private object FavoriteScreenBackIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.ArrowBack, "返回", tint = Color.White)
    }
}
