package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object FavoriteScreenSearchPlaceholder {
    @Composable
    operator fun invoke() {
        // This uses the same gray as the Search icon in FavoriteScreenSearchLeadingIcon.
        Text("搜索收藏的音频...", color = Color.Gray)
    }
}
