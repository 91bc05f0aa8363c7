/*
 * Draws a gray Search icon with no content description, leaving it decorative for accessibility;
 * invoke makes the object callable like a composable.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object FavoriteScreenSearchLeadingIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Search, null, tint = Color.Gray)
    }
}
