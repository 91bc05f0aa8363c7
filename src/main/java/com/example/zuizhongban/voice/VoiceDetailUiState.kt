package com.example.zuizhongban.voice

/**
 * 声音包详情UI状态
 */
data class VoiceDetailUiState(
    val isLoading: Boolean = false,
    val voicePack: VoicePack? = null,
    val errorMessage: String? = null,
    val currentPlayingFile: String? = null,
    val searchResults: List<VoiceSearchItem> = emptyList(),
    val isSearching: Boolean = false,
    val showShareCard: Boolean = false,
    val selectedFileForShare: VoiceFile? = null,
    val favoriteVoices: Set<String> = emptySet(), // 收藏的语音文件名集合
    val favoriteStats: FavoriteStats = FavoriteStats() // 收藏统计
)
