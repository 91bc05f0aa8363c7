/*
 * Keeps the voice pack screen's state in four StateFlows: the pack list state, search results, a
 * searching flag and stats. Each loader launches a coroutine in viewModelScope, calls the
 * repository and folds the returned Result into its flow through onSuccess and onFailure. Creating
 * the view model starts loading the list and the stats at once. Health check and network
 * diagnostics report through caller-supplied callbacks instead of flows, and the URL getters pass
 * straight through to the repository.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.UnsupportedEncodingException

/**
 * 语音包ViewModel
 * 管理语音包的UI状态和业务逻辑
 */
class VoicePackViewModel(
    private val repository: VoicePackRepository
) : ViewModel() {
    
    // UI状态
    private val _uiState = MutableStateFlow(VoicePackUiState())
    /**
     * Read-only view of the state; only this class writes to it, through _uiState.
     */
    val uiState: StateFlow<VoicePackUiState> = _uiState.asStateFlow()
    
    // 搜索结果
    private val _searchResults = MutableStateFlow<List<VoiceSearchItem>>(emptyList())
    val searchResults: StateFlow<List<VoiceSearchItem>> = _searchResults.asStateFlow()
    
    // 搜索状态
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()
    
    // 统计信息
    private val _stats = MutableStateFlow<VoicePackStats?>(null)
    val stats: StateFlow<VoicePackStats?> = _stats.asStateFlow()
    
    init {
        // 初始化时加载语音包列表
        loadVoicePacks()
        // These two loads run as separate coroutines, so either may finish first.
        loadStats()
    }
    
    /**
     * 加载语音包列表
     */
    fun loadVoicePacks(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // copy keeps the previous voicePacks and currentPlayingFile, so the old list stays
            // visible while loading.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null
            )
            
            // On failure voicePacks keeps its last good value and only error is set, which can be
            // null if the throwable has no message.
            repository.getVoicePacks(forceRefresh)
                .onSuccess { packs ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        voicePacks = packs,
                        error = null
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.message
                    )
                }
        }
    }
    
    /**
     * 搜索语音文件
     */
    fun searchVoiceFiles(query: String, packName: String? = null) {
        // A blank query such as "  " empties the results without calling the repository and leaves
        // isSearching unchanged.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }
        
        // Earlier searches are not cancelled, so the last one to finish sets the results, and
        // isSearching turns false as soon as any of them finishes.
        viewModelScope.launch {
            _isSearching.value = true
            
            repository.searchVoiceFiles(query, packName)
                .onSuccess { results ->
                    _searchResults.value = results
                    _isSearching.value = false
                }
                .onFailure {
                    // A failure empties the list instead of keeping old results, and the error is
                    // dropped.
                    _searchResults.value = emptyList()
                    _isSearching.value = false
                }
        }
    }
    
    /**
     * 清除搜索结果
     */
    fun clearSearchResults() {
        _searchResults.value = emptyList()
    }
    
    /**
     * 加载统计信息
     */
    fun loadStats() {
        // On failure _stats keeps its earlier value, which is null until a load succeeds.
        viewModelScope.launch {
            repository.getStats()
                .onSuccess { statsData ->
                    _stats.value = statsData
                }
                .onFailure { error ->
                    // 统计信息加载失败不影响主要功能，只记录日志
                    android.util.Log.w("VoicePackVM", "获取统计信息失败: ${error.message}")
                }
        }
    }
    
    /**
     * 健康检查
     */
    fun healthCheck(callback: (Boolean, String) -> Unit) {
        // The callback runs once, on the scope's main dispatcher, unless the scope is cancelled
        // first.
        viewModelScope.launch {
            repository.healthCheck()
                .onSuccess { healthData ->
                    callback(true, "服务器状态正常: ${healthData.status}")
                }
                .onFailure { error ->
                    callback(false, "服务器连接失败: ${error.message}")
                }
        }
    }
    
    /**
     * 设置当前播放文件
     */
    fun setCurrentPlayingFile(fileName: String?) {
        // Only the playing file changes; passing null clears it.
        _uiState.value = _uiState.value.copy(currentPlayingFile = fileName)
    }
    
    /**
     * 刷新数据
     */
    fun refresh() {
        loadVoicePacks(forceRefresh = true)
        // Stats are loaded without a force flag.
        loadStats()
    }
    
    /**
     * 清除缓存
     */
    fun clearCache() {
        // The cache is cleared before the reload is launched, so the forced reload cannot read old
        // cached data; stats are not reloaded.
        repository.clearCache()
        // 清除缓存后重新加载数据
        loadVoicePacks(forceRefresh = true)
    }
    
    /**
     * 获取语音文件的播放URL
     */
    @Throws(UnsupportedEncodingException::class)
    fun getVoiceFileUrl(packName: String, filename: String): String {
        // An UnsupportedEncodingException from the repository is not caught here and reaches the
        // caller.
        return repository.getVoiceFileUrl(packName, filename)
    }
    
    /**
     * 获取语音文件的流媒体URL
     */
    @Throws(UnsupportedEncodingException::class)
    fun getStreamUrl(packName: String, filename: String): String {
        return repository.getStreamUrl(packName, filename)
    }
    
    /**
     * 获取图片URL
     */
    fun getImageUrl(packName: String, imageName: String): String {
        return repository.getImageUrl(packName, imageName)
    }
    
    /**
     * 网络诊断
     */
    fun runNetworkDiagnostics(context: Context, callback: (DiagnosticsResult) -> Unit) {
        viewModelScope.launch {
            // Any exception becomes a failed result with no tests, so the callback still gets
            // exactly one result.
            try {
                Log.d("VoicePackVM", "开始执行网络诊断")
                val result = NetworkDiagnostics.runDiagnostics(context)
                Log.d("VoicePackVM", "网络诊断完成: ${result.summary}")
                callback(result)
            } catch (e: Exception) {
                Log.e("VoicePackVM", "网络诊断失败", e)
                callback(
                    DiagnosticsResult(
                        success = false,
                        tests = emptyList(),
                        summary = "诊断失败: ${e.message}"
                    )
                )
            }
        }
    }
}
