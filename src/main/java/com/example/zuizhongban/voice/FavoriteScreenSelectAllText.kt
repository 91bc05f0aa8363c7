/*
 * Shows small text at 12 sp in a fixed ARGB color; invoke extends RowScope, so calls must come
 * from a RowScope receiver.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// content = { Text("全选", ...) }
private object FavoriteScreenSelectAllText {
    @Composable
    operator fun RowScope.invoke() {
        Text("全选", color = Color(0xFF00FF88), fontSize = 12.sp)
    }
}
