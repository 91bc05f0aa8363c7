package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// content = { Icon(Icons.Default.Search, ...) }
private object FavoriteScreenSearchActionIcon {
    @Composable
    operator fun invoke() {
        // Unlike the Search icon in FavoriteScreenSearchLeadingIcon, this one has a description and a
        // white tint.
        Icon(Icons.Default.Search, "搜索", tint = Color.White)
    }
}
