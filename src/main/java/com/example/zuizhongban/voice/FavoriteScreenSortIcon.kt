/*
 * Draws a white Sort icon with a content description; the invoke operator lets
 * FavoriteScreenSortIcon() be written like a composable call.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object FavoriteScreenSortIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Sort, "排序", tint = Color.White)
    }
}
