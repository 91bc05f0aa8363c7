/*
 * Renders one row of a lazy favorites list: the row index selects a FavoriteVoice, which
 * FavoriteItem draws with its playing and batch-selected flags found by comparing ids. When the
 * share card is open for this same favorite, FavoriteShareCard is drawn beneath it. Each click
 * goes back through a constructor callback bound to the row's favorite.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Favorite item content lambda class for LazyColumn.
 */
class FavoriteListItemContent(
    private val items: List<FavoriteVoice>,
    private val playingId: String?,
    private val selectedForBatch: Set<String>,
    private val showBatchActions: Boolean,
    private val onPlayClick: (FavoriteVoice) -> Unit,
    private val onFavoriteClick: (FavoriteVoice) -> Unit,
    private val onShareClick: (FavoriteVoice) -> Unit,
    private val onBatchToggle: (FavoriteVoice) -> Unit,
    private val showShareCard: Boolean,
    private val shareFavorite: FavoriteVoice?,
    private val onWechatShare: (FavoriteVoice) -> Unit,
    private val onQQShare: (FavoriteVoice) -> Unit,
    private val onDismissShareCard: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, so the item count given to the list has to come from
        // this same list.
        val favorite = items[index]
        Column {
            // Each remember is keyed on the callback and the favorite, so the wrapping lambda is
            // rebuilt only when one of them changes.
            FavoriteItem(
                favorite = favorite,
                isPlaying = playingId == favorite.id,
                isBatchSelected = selectedForBatch.contains(favorite.id),
                showBatchActions = showBatchActions,
                onPlayClick = remember(onPlayClick, favorite) { { onPlayClick(favorite) } },
                onFavoriteClick = remember(onFavoriteClick, favorite) { { onFavoriteClick(favorite) } },
                onShareClick = remember(onShareClick, favorite) { { onShareClick(favorite) } },
                onBatchToggle = remember(onBatchToggle, favorite) { { onBatchToggle(favorite) } }
            )

            // 分享卡片（仅在分享卡片显示且选中该项时显示）
            if (showShareCard && shareFavorite?.id == favorite.id) {
                // onDismiss is passed through unchanged because it takes no favorite.
                FavoriteShareCard(
                    favorite = favorite,
                    onWechatClick = remember(onWechatShare, favorite) { { onWechatShare(favorite) } },
                    onQQClick = remember(onQQShare, favorite) { { onQQShare(favorite) } },
                    onDismiss = onDismissShareCard
                )
            }
        }
    }
}
