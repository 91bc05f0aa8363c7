/*
 * Renders a white Checklist icon described for accessibility; the invoke operator makes
 * FavoriteScreenBatchModeIcon() callable like any composable function.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object FavoriteScreenBatchModeIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Checklist, "批量操作", tint = Color.White)
    }
}
