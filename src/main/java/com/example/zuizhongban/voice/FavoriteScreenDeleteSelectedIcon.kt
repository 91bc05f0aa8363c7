/*
 * Draws a Delete icon with a content description, tinted with a fixed ARGB color literal instead
 * of a theme color, callable through invoke.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// content = { Icon(Icons.Default.Delete, ...) }
private object FavoriteScreenDeleteSelectedIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Delete, "删除选中", tint = Color(0xFFFF6B6B))
    }
}
