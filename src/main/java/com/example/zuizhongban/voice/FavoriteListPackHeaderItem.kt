/*
 * Renders a pack group header as a lazy list item, showing the display name and the number of
 * favorites in the pack.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class FavoriteListPackHeaderItem(
    private val packDisplayName: String,
    private val packFavorites: List<FavoriteVoice>,
    private val onPackClick: (String) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        PackGroupHeader(
            packDisplayName,
            packFavorites.size,
            { onPackClick(packFavorites.first().packName) }
        )
    }
}
