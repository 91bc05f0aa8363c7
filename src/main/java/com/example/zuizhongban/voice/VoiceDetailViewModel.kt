/*
 * Holds the detail screen's state for one voice pack as a single StateFlow and keeps it in step
 * with the repository and the favorites manager. Two collectors started at construction push
 * favorite ids and stats into that state. loadVoicePackDetail sets the current pack name that
 * every favorite id, lookup and batch call here uses, so it should run before those calls.
 * Playback is tracked through one held MediaPlayer, released when it is replaced, stopped or when
 * the view model is cleared.
 */
package com.example.zuizhongban.voice

import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VoiceDetailViewModel(
    private val repository: VoicePackRepository,
    private val favoriteManager: FavoriteManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(VoiceDetailUiState())
    val uiState: StateFlow<VoiceDetailUiState> = _uiState.asStateFlow()

    // 当前媒体播放器
    private var currentMediaPlayer: MediaPlayer? = null

    // 当前语音包名称
    private var currentPackName: String = ""

    /**
     * The favorites collector filters by currentPackName, which stays empty until a pack is
     * loaded, so emissions before that yield an empty favorite set.
     */
    init {
        viewModelScope.launch {
            favoriteManager.favorites.collect { favorites ->
                updateFavoriteStatesInPack(favorites)
            }
        }

        viewModelScope.launch {
            favoriteManager.stats.collect { stats ->
                _uiState.value = _uiState.value.copy(favoriteStats = stats)
            }
        }
    }

    /**
     * Keeps only favorites whose packName equals the current pack. For example, favorites from
     * packs "a" and "b" with "a" loaded leave only the "a" ids. The set replaces the previous one
     * rather than merging with it.
     */
    private fun updateFavoriteStatesInPack(favorites: List<FavoriteVoice>) {
        val favoriteIdsInPack = favorites
            .filter { it.packName == currentPackName }
            .map { it.id }
            .toSet()

        _uiState.value = _uiState.value.copy(favoriteVoices = favoriteIdsInPack)
    }

    fun loadVoicePackDetail(packName: String, forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // Set before the request so that favorites emitted while loading are already filtered
            // by the new pack.
            currentPackName = packName
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null
            )

            android.util.Log.d("VoiceDetailVM", "开始加载语音包详情: $packName, 强制刷新: $forceRefresh")

            repository.getVoicePackDetail(packName, forceRefresh)
                .onSuccess { voicePack ->
                    android.util.Log.d("VoiceDetailVM", "语音包详情加载成功: ${voicePack.display_name}, 文件数: ${voicePack.total_files}")

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        voicePack = voicePack,
                        errorMessage = null
                    )

                    // The favorites collector only reacts when favorites change, not when the pack
                    // changes, so the set is rebuilt here from the current value after a pack
                    // loads.
                    updateFavoriteStatesInPack(favoriteManager.favorites.value)
                }
                .onFailure { exception ->
                    val errorMsg = when {
                        exception.message?.contains("timeout", ignoreCase = true) == true ->
                            "网络连接超时，请检查内网穿透服务器是否正常运行"
                        exception.message?.contains("Failed to connect", ignoreCase = true) == true ->
                            "无法连接到服务器，请检查服务器地址和端口"
                        else -> exception.message ?: "加载语音包详情失败"
                    }

                    android.util.Log.e("VoiceDetailVM", "语音包详情加载失败: $packName, 错误: $errorMsg")

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = errorMsg
                    )
                }
        }
    }

    /**
     * Returns the state reported by the favorites manager, or false when it throws, so false means
     * either not favorited or failed. favoriteVoices is not changed here; it updates through the
     * collector.
     */
    fun toggleFavorite(voiceFile: VoiceFile): Boolean {
        return try {
            // Falls back to the bare pack name when no detail has loaded yet.
            val packDisplayName = _uiState.value.voicePack?.display_name ?: currentPackName
            val isFavorite = favoriteManager.toggleFavorite(
                packName = currentPackName,
                packDisplayName = packDisplayName,
                voiceFile = voiceFile
            )

            android.util.Log.d("VoiceDetailVM", "切换收藏状态: ${voiceFile.name}, 现在是收藏: $isFavorite")

            isFavorite
        } catch (e: Exception) {
            android.util.Log.e("VoiceDetailVM", "切换收藏状态失败", e)
            false
        }
    }

    fun isFavorite(fileName: String): Boolean {
        // Ids have the form "pack::file", so pack "cat" with file "meow.mp3" gives
        // "cat::meow.mp3". The form must match the ids kept by the favorites manager for this
        // lookup to hit.
        val favoriteId = "$currentPackName::$fileName"
        return _uiState.value.favoriteVoices.contains(favoriteId)
    }

    fun toggleBatchFavorite(voiceFiles: List<VoiceFile>, shouldFavorite: Boolean) {
        viewModelScope.launch {
            val packDisplayName = _uiState.value.voicePack?.display_name ?: currentPackName

            if (shouldFavorite) {
                val addedCount = favoriteManager.addBatchToFavorites(
                    packName = currentPackName,
                    packDisplayName = packDisplayName,
                    voiceFiles = voiceFiles
                )
                android.util.Log.d("VoiceDetailVM", "批量添加收藏: ${addedCount} 项")
            } else {
                // Builds ids in the same "pack::file" form as isFavorite so that removal matches
                // entries added for this pack.
                val favoriteIds = voiceFiles.map { "$currentPackName::${it.name}" }
                val removedCount = favoriteManager.removeBatchFromFavorites(favoriteIds)
                android.util.Log.d("VoiceDetailVM", "批量移除收藏: ${removedCount} 项")
            }
        }
    }

    fun getFavoriteCountInCurrentPack(): Int {
        return favoriteManager.getFavoriteCountInPack(currentPackName)
    }

    /**
     * Only files already in the current pack's favorite set get their play count raised; any other
     * file is ignored.
     */
    fun updatePlayStatIfFavorite(fileName: String) {
        val favoriteId = "$currentPackName::$fileName"
        if (_uiState.value.favoriteVoices.contains(favoriteId)) {
            favoriteManager.updatePlayCount(favoriteId)
        }
    }

    fun searchInVoicePack(packName: String, query: String) {
        // A blank query clears results without a request and leaves isSearching untouched.
        if (query.isBlank()) {
            _uiState.value = _uiState.value.copy(searchResults = emptyList())
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSearching = true)

            repository.searchVoiceFiles(query, packName)
                .onSuccess { results ->
                    _uiState.value = _uiState.value.copy(
                        isSearching = false,
                        searchResults = results
                    )
                }
                .onFailure { exception ->
                    _uiState.value = _uiState.value.copy(
                        isSearching = false,
                        errorMessage = "搜索失败: ${exception.message}",
                        searchResults = emptyList()
                    )
                }
        }
    }

    fun clearSearchResults() {
        _uiState.value = _uiState.value.copy(searchResults = emptyList())
    }

    fun showShareCard(file: VoiceFile) {
        _uiState.value = _uiState.value.copy(
            showShareCard = true,
            selectedFileForShare = file
        )
    }

    fun hideShareCard() {
        _uiState.value = _uiState.value.copy(
            showShareCard = false,
            selectedFileForShare = null
        )
    }

    // 播放器相关方法
    fun setCurrentPlayingFile(fileName: String?) {
        _uiState.value = _uiState.value.copy(currentPlayingFile = fileName)

        // 设置当前播放文件时，检查是否需要更新播放统计
        if (fileName != null) {
            // Each non-null call counts a play for a favorited file, so setting the same file
            // twice counts it twice.
            updatePlayStatIfFavorite(fileName)
        }
    }

    fun setCurrentMediaPlayer(mediaPlayer: MediaPlayer?) {
        // 如果之前有播放器，先释放它
        if (currentMediaPlayer != mediaPlayer) {
            currentMediaPlayer?.release()
        }
        currentMediaPlayer = mediaPlayer
    }

    fun getCurrentMediaPlayer(): MediaPlayer? = currentMediaPlayer

    fun stopCurrentPlayback() {
        // Stops the player only while it is playing, then always releases it.
        currentMediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.stop()
            }
            player.release()
        }
        currentMediaPlayer = null
        // Passing null clears the playing file without recording a play.
        setCurrentPlayingFile(null)
    }

    override fun onCleared() {
        super.onCleared()
        // 清理播放器资源
        currentMediaPlayer?.release()
        currentMediaPlayer = null
    }

    // 便捷方法
    fun refresh(packName: String) {
        // Forces the repository to reload rather than reuse earlier data.
        loadVoicePackDetail(packName, forceRefresh = true)
    }

    /**
     * The URL helpers pass straight through to the repository without touching state.
     */
    fun getVoiceFileUrl(packName: String, filename: String): String {
        return repository.getVoiceFileUrl(packName, filename)
    }

    fun getStreamUrl(packName: String, filename: String): String {
        return repository.getStreamUrl(packName, filename)
    }

    fun getImageUrl(packName: String, imageName: String): String {
        return repository.getImageUrl(packName, imageName)
    }
}
