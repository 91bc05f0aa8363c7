/*
 * Renders the favorite statistics card as a lazy list item, passing the stored stats straight
 * through.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class FavoriteListStatsItem(
    private val stats: FavoriteStats
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        FavoriteStatsCard(stats)
    }
}
