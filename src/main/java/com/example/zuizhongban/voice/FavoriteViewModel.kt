/*
 * Shows a list of favourite voice clips, plays them one at a time, and supports search, sorting,
 * batch deletion and a share card. The init block merges the manager's favorites and stats with
 * the UI state, so every state write recomputes the filtered list. The other methods mostly copy
 * fields in the single state flow. Playback keeps one MediaPlayer in currentMediaPlayer; each new
 * play releases the previous one, and onCleared releases whatever is left.
 */
package com.example.zuizhongban.voice

import com.example.zuizhongban.Constants
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 收藏功能ViewModel - Android原生ViewModel
 * 支持：播放控制、批量选择、搜索排序、批量删除、分享
 */
class FavoriteViewModel(
    private val favoriteManager: FavoriteManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(FavoriteUiState())
    val uiState: StateFlow<FavoriteUiState> = _uiState.asStateFlow()

    // 当前播放器
    private var currentMediaPlayer: MediaPlayer? = null

    /**
     * Writing to _uiState inside the collector makes combine run again. This settles because
     * StateFlow drops a value equal to the current one, and the second pass produces the same
     * copy.
     */
    init {
        viewModelScope.launch {
            combine(
                favoriteManager.favorites,
                favoriteManager.stats,
                _uiState
            ) { favorites, stats, currentUiState ->

                val filteredList = applySearchAndSort(
                    favorites = favorites,
                    searchQuery = currentUiState.searchQuery,
                    sortOrder = currentUiState.sortOrder
                )

                // isLoading is forced to false on every emission, including the one caused by
                // loadFavorites. error is kept as written, e.g. by a failed playback.
                currentUiState.copy(
                    isLoading = false,
                    favorites = favorites,
                    filteredFavorites = filteredList,
                    stats = stats
                )
            }.collect { newUiState ->
                _uiState.value = newUiState
            }
        }
    }

    fun loadFavorites() {
        // Sets isLoading to true. The combine collector reacts to this write and turns isLoading
        // back to false almost at once.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
    }

    fun updateSearchQuery(query: String) {
        viewModelScope.launch {
            // Filters the current favorites right away so the list matches the new query. The
            // combine pass that follows this write computes the same result.
            val filteredList = applySearchAndSort(
                favorites = _uiState.value.favorites,
                searchQuery = query,
                sortOrder = _uiState.value.sortOrder
            )
            _uiState.value = _uiState.value.copy(
                searchQuery = query,
                filteredFavorites = filteredList
            )
        }
    }

    fun updateSortOrder(sortOrder: FavoriteSortOrder) {
        viewModelScope.launch {
            val filteredList = applySearchAndSort(
                favorites = _uiState.value.favorites,
                searchQuery = _uiState.value.searchQuery,
                sortOrder = sortOrder
            )
            _uiState.value = _uiState.value.copy(
                sortOrder = sortOrder,
                filteredFavorites = filteredList
            )
        }
    }

    fun playFavorite(favorite: FavoriteVoice) {
        try {
            currentMediaPlayer?.release()
            currentMediaPlayer = null

            // Full http(s) URLs are used as they are. Relative paths are joined to the fixed host
            // and passed through Constants.host.
            val streamUrl = if (favorite.streamUrl.startsWith("http")) {
                favorite.streamUrl
            } else {
                Constants.host("http://203.0.113.10:6602${favorite.streamUrl}")
            }

            Log.d("FavoritePlay", "准备播放收藏音频: ${favorite.fileName}")
            val startTime = System.currentTimeMillis()

            val mediaPlayer = MediaPlayer().apply {
                setDataSource(streamUrl)
                prepareAsync()
                setOnPreparedListener {
                    val prepareTime = System.currentTimeMillis() - startTime
                    Log.d("FavoritePlay", "准备完成，耗时: ${prepareTime}ms")
                    Log.d("FavoritePlay", "延迟1秒后开始播放: ${favorite.fileName}")
                    // Waits one second after preparing before playback starts. playingId and the
                    // play count change only if the player really starts.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // 延迟期间播放器可能已被替换或释放
                        if (currentMediaPlayer !== this@apply) return@postDelayed
                        start()
                        _uiState.value = _uiState.value.copy(playingId = favorite.id)
                        favoriteManager.updatePlayCount(favorite.id)
                    }, 1000)
                }
                setOnCompletionListener {
                    _uiState.value = _uiState.value.copy(playingId = null)
                    release()
                    currentMediaPlayer = null
                }
                // Returning true marks the error as handled, so the completion listener does not
                // run for this failure.
                setOnErrorListener { _, what, extra ->
                    _uiState.value = _uiState.value.copy(
                        error = "播放失败，请检查网络连接",
                        playingId = null
                    )
                    release()
                    currentMediaPlayer = null
                    Log.e("FavoritePlay", "播放失败: what=$what, extra=$extra")
                    true
                }
            }

            // The field is set only after setup succeeds. If setDataSource throws, the old player
            // is already released and the field stays null.
            currentMediaPlayer = mediaPlayer
        } catch (e: Exception) {
            Log.e("FavoritePlay", "播放收藏音频失败", e)
            _uiState.value = _uiState.value.copy(
                error = "播放失败: ${e.message}",
                playingId = null
            )
        }
    }

    fun stopPlayback() {
        currentMediaPlayer?.let {
            // Calls stop only while the player is playing. During the one-second delay the player
            // is prepared but not yet started.
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        currentMediaPlayer = null
        _uiState.value = _uiState.value.copy(playingId = null)
    }

    fun removeFavorite(favorite: FavoriteVoice) {
        // Nothing here changes the state. The list updates when the manager's favorites flow emits
        // and the combine block runs.
        favoriteManager.removeFromFavorites(favorite.packName, favorite.fileName)
        Log.d("FavoriteVM", "移除收藏: ${favorite.fileName}")
    }

    // ==================== 批量操作 ====================

    fun toggleBatchMode() {
        // The selection is cleared both when entering and when leaving batch mode.
        val newMode = !_uiState.value.showBatchActions
        _uiState.value = _uiState.value.copy(
            showBatchActions = newMode,
            selectedForBatch = emptySet()
        )
    }

    fun toggleBatchSelection(favoriteId: String) {
        val current = _uiState.value.selectedForBatch
        // The selection toggles. For example, {a, b} with b becomes {a}, and {a} with b becomes
        // {a, b}.
        val newSelection = if (current.contains(favoriteId)) {
            current - favoriteId
        } else {
            current + favoriteId
        }
        _uiState.value = _uiState.value.copy(selectedForBatch = newSelection)
    }

    fun selectAll() {
        // Only items that pass the current search are selected. Items hidden by the query stay
        // unselected.
        val allIds = _uiState.value.filteredFavorites.map { it.id }.toSet()
        _uiState.value = _uiState.value.copy(selectedForBatch = allIds)
    }

    fun clearSelection() {
        _uiState.value = _uiState.value.copy(
            selectedForBatch = emptySet(),
            showBatchActions = false
        )
    }

    fun deleteSelectedFavorites() {
        val selectedIds = _uiState.value.selectedForBatch.toList()
        // An empty selection does nothing and leaves batch mode on.
        if (selectedIds.isNotEmpty()) {
            val deletedCount = favoriteManager.removeBatchFromFavorites(selectedIds)
            _uiState.value = _uiState.value.copy(
                selectedForBatch = emptySet(),
                showBatchActions = false
            )
            Log.d("FavoriteVM", "批量删除收藏: $deletedCount 项")
        }
    }

    // ==================== 分享功能 ====================

    fun showShareCard(favorite: FavoriteVoice) {
        _uiState.value = _uiState.value.copy(
            showShareCard = true,
            shareFavorite = favorite
        )
    }

    fun hideShareCard() {
        _uiState.value = _uiState.value.copy(
            showShareCard = false,
            shareFavorite = null
        )
    }

    // ==================== 工具方法 ====================

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    private fun applySearchAndSort(
        favorites: List<FavoriteVoice>,
        searchQuery: String,
        sortOrder: FavoriteSortOrder
    ): List<FavoriteVoice> {
        var result = favorites

        // A blank query keeps the passed list. Otherwise the manager's own search result replaces
        // it.
        if (searchQuery.isNotBlank()) {
            result = favoriteManager.searchFavorites(searchQuery)
        }

        // The order comes from the manager's sorted list, and membership comes from result. For
        // example, if the sort gives [B, A, C] and the search matches [C, A], the result is [A,
        // C].
        result = favoriteManager.sortFavorites(sortOrder).filter { it in result }

        return result
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the player when the ViewModel is destroyed. A delayed start callback that runs
        // later fails the identity check because the field is null.
        currentMediaPlayer?.release()
        currentMediaPlayer = null
    }
}
