/*
 * Renders one search-result row at an index. It fetches the item and flags it as playing when its
 * file_name equals the current file. It then passes SearchResultItem a remembered callback bound
 * to that item, which is rebuilt only when the item or the handler changes.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class VoicePackDetailSearchItemContent(
    private val items: List<VoiceSearchItem>,
    private val currentPlayingFile: String?,
    private val onPlayClick: (VoiceSearchItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isPlaying = currentPlayingFile == item.file_name
        val onPlayClick = remember(item, onPlayClick) {
            { onPlayClick(item) }
        }
        SearchResultItem(
            item = item,
            isPlaying = isPlaying,
            onPlayClick = onPlayClick
        )
    }
}
