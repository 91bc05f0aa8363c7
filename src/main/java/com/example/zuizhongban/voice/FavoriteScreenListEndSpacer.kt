/*
 * Emits a 100 dp tall empty Spacer; invoke extends LazyItemScope, so the object is callable only
 * inside lazy list item content.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// content = { Spacer... }
private object FavoriteScreenListEndSpacer {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(100.dp))
    }
}
