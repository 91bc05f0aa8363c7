package com.example.zuizhongban.voice

/**
 * 收藏页面的UI状态
 */
data class FavoriteUiState(
    val isLoading: Boolean = false,
    val favorites: List<FavoriteVoice> = emptyList(),
    val filteredFavorites: List<FavoriteVoice> = emptyList(),
    val searchQuery: String = "",
    val sortOrder: FavoriteSortOrder = FavoriteSortOrder.RECENT_FIRST,
    val selectedForBatch: Set<String> = emptySet(), // 用于批量操作选择
    val showBatchActions: Boolean = false,
    val error: String? = null,
    val playingId: String? = null,
    val stats: FavoriteStats = FavoriteStats(),
    val showShareCard: Boolean = false,
    val shareFavorite: FavoriteVoice? = null
)
