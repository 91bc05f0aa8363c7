/*
 * Shows small gray text; invoke extends RowScope, so the object is callable only inside a RowScope
 * receiver such as Row content.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// content = { Text("取消", ...) }
private object FavoriteScreenClearSelectionText {
    @Composable
    operator fun RowScope.invoke() {
        Text("取消", color = Color.Gray, fontSize = 12.sp)
    }
}
