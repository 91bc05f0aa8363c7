/*
 * Keeps the user's favorite voice files as an in-memory list exposed through a StateFlow, and
 * mirrors that list to SharedPreferences as a JSON array. Each change copies the current list,
 * edits the copy, and hands it to saveFavorites, which writes the JSON and then publishes the new
 * list. updateStats runs after that step, so it derives counts from the list just published and
 * stores them under a second key. Lookups, search and sorting read the current flow value and
 * never touch storage, while export and import move the raw JSON string in and out.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles persisting and managing user's favorite voices.
 * Stores favorites in SharedPreferences as JSON.
 */
class FavoriteManager(private val context: Context) {
    
    /**
     * Holds the preference file name, its two keys, and the lazily created shared instance.
     */
    companion object {
        private const val PREFS_NAME = "voice_favorites"
        private const val KEY_FAVORITES = "favorites_json"
        private const val KEY_STATS = "favorite_stats"
        
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it
         * without taking the lock.
         */
        @Volatile
        private var instance: FavoriteManager? = null
        
        /**
         * Double-checked locking: the outer check skips the lock once an instance exists, and the
         * inner check stops two racing threads from each building one. Only the application
         * context is kept, so the shared instance does not hold on to an Activity.
         */
        fun getInstance(context: Context): FavoriteManager {
            return instance ?: synchronized(this) {
                instance ?: FavoriteManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    /**
     * The favorites list and the stats JSON share this one private preference file under separate
     * keys.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    // State flows for reactive updates
    private val _favorites = MutableStateFlow<List<FavoriteVoice>>(emptyList())
    /**
     * Read-only view; _favorites gets a new value only in loadFavorites and saveFavorites.
     */
    val favorites: StateFlow<List<FavoriteVoice>> = _favorites.asStateFlow()
    
    private val _stats = MutableStateFlow(FavoriteStats())
    val stats: StateFlow<FavoriteStats> = _stats.asStateFlow()
    
    /**
     * Order matters: updateStats reads _favorites.value, so loading first makes the initial stats
     * reflect the stored list instead of an empty one.
     */
    init {
        loadFavorites()
        updateStats()
    }
    
    /**
     * 生成收藏项的唯一ID
     */
    private fun generateFavoriteId(packName: String, fileName: String): String {
        // For example, pack "p1" and file "a.mp3" give "p1::a.mp3"; the duplicate check,
        // isFavorite and removal all match on this id.
        return "${packName}::${fileName}"
    }
    
    /**
     * 添加音频到收藏
     */
    fun addToFavorites(packName: String, packDisplayName: String, voiceFile: VoiceFile): Boolean {
        // Returns false for an id already present or for any exception; the early return inside
        // try exits the whole function.
        return try {
            val favoriteId = generateFavoriteId(packName, voiceFile.name)
            // Works on a copy, so observers see a change only when saveFavorites assigns the new
            // list.
            val currentFavorites = _favorites.value.toMutableList()
            
            // 检查是否已存在
            if (currentFavorites.any { it.id == favoriteId }) {
                Log.w("FavoriteManager", "音频已在收藏列表中: $favoriteId")
                return false
            }
            
            val favoriteVoice = FavoriteVoice(
                id = favoriteId,
                packName = packName,
                packDisplayName = packDisplayName,
                fileName = voiceFile.name,
                filePath = voiceFile.path,
                fileSize = voiceFile.size,
                url = voiceFile.url,
                streamUrl = voiceFile.stream_url,
                favoriteTime = System.currentTimeMillis()
            )
            
            // Inserting at index 0 keeps the stored order newest-first.
            currentFavorites.add(0, favoriteVoice) // 添加到顶部
            // saveFavorites publishes the list before updateStats reads it, so the stats include
            // this entry.
            saveFavorites(currentFavorites)
            updateStats()
            
            Log.d("FavoriteManager", "添加收藏成功: ${voiceFile.name}")
            true
        } catch (e: Exception) {
            Log.e("FavoriteManager", "添加收藏失败", e)
            false
        }
    }
    
    /**
     * 从收藏中移除音频
     */
    fun removeFromFavorites(packName: String, fileName: String): Boolean {
        return try {
            val favoriteId = generateFavoriteId(packName, fileName)
            val currentFavorites = _favorites.value.toMutableList()
            
            // removeIf reports whether anything matched; when nothing did, nothing is written and
            // stats are not recomputed.
            val removed = currentFavorites.removeIf { it.id == favoriteId }
            if (removed) {
                saveFavorites(currentFavorites)
                updateStats()
                Log.d("FavoriteManager", "移除收藏成功: $fileName")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("FavoriteManager", "移除收藏失败", e)
            false
        }
    }
    
    /**
     * 检查音频是否已收藏
     */
    fun isFavorite(packName: String, fileName: String): Boolean {
        val favoriteId = generateFavoriteId(packName, fileName)
        return _favorites.value.any { it.id == favoriteId }
    }
    
    /**
     * 切换收藏状态
     */
    fun toggleFavorite(packName: String, packDisplayName: String, voiceFile: VoiceFile): Boolean {
        // The result is the intended new state and does not check whether the remove or add call
        // reported success.
        return if (isFavorite(packName, voiceFile.name)) {
            removeFromFavorites(packName, voiceFile.name)
            false // 已取消收藏
        } else {
            addToFavorites(packName, packDisplayName, voiceFile)
            true // 已添加收藏
        }
    }
    
    /**
     * 获取指定语音包的收藏数量
     */
    fun getFavoriteCountInPack(packName: String): Int {
        return _favorites.value.count { it.packName == packName }
    }
    
    /**
     * 获取指定语音包的收藏列表
     */
    fun getFavoritesInPack(packName: String): List<FavoriteVoice> {
        return _favorites.value.filter { it.packName == packName }
    }
    
    /**
     * 批量添加到收藏
     */
    fun addBatchToFavorites(packName: String, packDisplayName: String, voiceFiles: List<VoiceFile>): Int {
        var addedCount = 0
        // Each file goes through addToFavorites separately, so every added file writes preferences
        // and recomputes stats once, and skipped duplicates are not counted. Because each one is
        // inserted at the top, the input [a, b, c] ends up stored as c, b, a.
        voiceFiles.forEach { voiceFile ->
            if (addToFavorites(packName, packDisplayName, voiceFile)) {
                addedCount++
            }
        }
        return addedCount
    }
    
    /**
     * 批量从收藏中移除
     */
    fun removeBatchFromFavorites(favoriteIds: List<String>): Int {
        return try {
            val currentFavorites = _favorites.value.toMutableList()
            // The removed count comes from the size difference: 5 items with 2 matching ids leave
            // 3, giving 2.
            val originalSize = currentFavorites.size
            
            currentFavorites.removeIf { it.id in favoriteIds }
            val removedCount = originalSize - currentFavorites.size
            
            // Skips the write and the stats update when no id matched.
            if (removedCount > 0) {
                saveFavorites(currentFavorites)
                updateStats()
            }
            
            Log.d("FavoriteManager", "批量移除收藏: $removedCount 项")
            removedCount
        } catch (e: Exception) {
            Log.e("FavoriteManager", "批量移除收藏失败", e)
            0
        }
    }
    
    /**
     * 更新播放统计
     */
    fun updatePlayCount(favoriteId: String) {
        try {
            val currentFavorites = _favorites.value.toMutableList()
            // An unknown id falls through silently with no change.
            val index = currentFavorites.indexOfFirst { it.id == favoriteId }
            
            if (index != -1) {
                // copy builds a new entry with playCount + 1 and the current time, and it replaces
                // the old one at the same index, so the list order is kept.
                val updatedFavorite = currentFavorites[index].copy(
                    playCount = currentFavorites[index].playCount + 1,
                    lastPlayTime = System.currentTimeMillis()
                )
                currentFavorites[index] = updatedFavorite
                saveFavorites(currentFavorites)
                updateStats()
            }
        } catch (e: Exception) {
            Log.e("FavoriteManager", "更新播放统计失败", e)
        }
    }
    
    /**
     * 获取搜索结果
     */
    fun searchFavorites(query: String): List<FavoriteVoice> {
        // An empty or whitespace-only query returns the full list unfiltered.
        if (query.isBlank()) return _favorites.value
        
        // Matching ignores case and checks the file name or the pack display name; the query "HeL"
        // matches "hello.mp3".
        val lowerQuery = query.lowercase()
        return _favorites.value.filter { favorite ->
            favorite.fileName.lowercase().contains(lowerQuery) ||
            favorite.packDisplayName.lowercase().contains(lowerQuery)
        }
    }
    
    /**
     * 按不同方式排序收藏
     */
    fun sortFavorites(sortOrder: FavoriteSortOrder): List<FavoriteVoice> {
        // Each branch returns a new sorted list and leaves the stored order and the flow
        // untouched. Ties keep their stored newest-first order. PACK_GROUPED orders packs by
        // display name and puts the newest entries first within each pack.
        return when (sortOrder) {
            FavoriteSortOrder.RECENT_FIRST -> _favorites.value.sortedByDescending { it.favoriteTime }
            FavoriteSortOrder.NAME_ASC -> _favorites.value.sortedBy { it.fileName }
            FavoriteSortOrder.NAME_DESC -> _favorites.value.sortedByDescending { it.fileName }
            FavoriteSortOrder.MOST_PLAYED -> _favorites.value.sortedByDescending { it.playCount }
            FavoriteSortOrder.PACK_GROUPED -> _favorites.value.sortedWith(compareBy<FavoriteVoice> { it.packDisplayName }.thenByDescending { it.favoriteTime })
        }
    }
    
    /**
     * 清空所有收藏
     */
    fun clearAllFavorites() {
        // Writing an empty array means a later load also yields an empty list, and the stats drop
        // to zero.
        saveFavorites(emptyList())
        updateStats()
        Log.d("FavoriteManager", "已清空所有收藏")
    }
    
    private fun loadFavorites() {
        try {
            // A missing key falls back to "[]", so the first launch yields an empty list.
            val json = prefs.getString(KEY_FAVORITES, "[]") ?: "[]"
            val jsonArray = JSONArray(json)
            val favorites = mutableListOf<FavoriteVoice>()
            
            for (i in 0 until jsonArray.length()) {
                val favoriteObj = jsonArray.getJSONObject(i)
                // getString and getLong throw when a field is missing, so one malformed entry
                // sends the whole load to the catch. playCount and lastPlayTime are optional and
                // default to 0.
                val favorite = FavoriteVoice(
                    id = favoriteObj.getString("id"),
                    packName = favoriteObj.getString("packName"),
                    packDisplayName = favoriteObj.getString("packDisplayName"),
                    fileName = favoriteObj.getString("fileName"),
                    filePath = favoriteObj.getString("filePath"),
                    fileSize = favoriteObj.getLong("fileSize"),
                    url = favoriteObj.getString("url"),
                    streamUrl = favoriteObj.getString("streamUrl"),
                    favoriteTime = favoriteObj.getLong("favoriteTime"),
                    playCount = favoriteObj.optInt("playCount", 0),
                    lastPlayTime = favoriteObj.optLong("lastPlayTime", 0L)
                )
                favorites.add(favorite)
            }
            
            _favorites.value = favorites
            Log.d("FavoriteManager", "加载收藏列表成功: ${favorites.size} 项")
        } catch (e: Exception) {
            Log.e("FavoriteManager", "加载收藏列表失败", e)
            // Only the in-memory list is cleared here; the stored string stays until the next save
            // overwrites it.
            _favorites.value = emptyList()
        }
    }
    
    /**
     * If building the JSON throws, neither storage nor the flow changes and the caller carries on
     * with the old list.
     */
    private fun saveFavorites(favorites: List<FavoriteVoice>) {
        try {
            val jsonArray = JSONArray()
            favorites.forEach { favorite ->
                val favoriteObj = JSONObject().apply {
                    put("id", favorite.id)
                    put("packName", favorite.packName)
                    put("packDisplayName", favorite.packDisplayName)
                    put("fileName", favorite.fileName)
                    put("filePath", favorite.filePath)
                    put("fileSize", favorite.fileSize)
                    put("url", favorite.url)
                    put("streamUrl", favorite.streamUrl)
                    put("favoriteTime", favorite.favoriteTime)
                    put("playCount", favorite.playCount)
                    put("lastPlayTime", favorite.lastPlayTime)
                }
                jsonArray.put(favoriteObj)
            }
            
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefs.edit().putString(KEY_FAVORITES, jsonArray.toString()).apply()
            _favorites.value = favorites
            Log.d("FavoriteManager", "保存收藏列表成功: ${favorites.size} 项")
        } catch (e: Exception) {
            Log.e("FavoriteManager", "保存收藏列表失败", e)
        }
    }
    
    private fun updateStats() {
        try {
            val favorites = _favorites.value
            val currentTime = System.currentTimeMillis()
            // 7 * 24 * 60 * 60 is 604,800 seconds, and multiplying by 1000L gives 604,800,000 ms
            // as a Long.
            val weekAgo = currentTime - (7 * 24 * 60 * 60 * 1000L) // 7天前
            
            // Stats are derived from the current list: its size, the number of distinct pack
            // names, the entries favorited within the last week, and the id of the most played
            // entry. mostPlayedId is null when nothing has been played, and maxByOrNull keeps the
            // first of tied entries.
            val stats = FavoriteStats(
                totalFavorites = favorites.size,
                totalPacksWithFavorites = favorites.map { it.packName }.distinct().size,
                recentlyAdded = favorites.count { it.favoriteTime > weekAgo },
                mostPlayedId = favorites.filter { it.playCount > 0 }.maxByOrNull { it.playCount }?.id
            )
            
            _stats.value = stats
            
            // 也保存统计信息到SharedPreferences
            val statsJson = JSONObject().apply {
                put("totalFavorites", stats.totalFavorites)
                put("totalPacksWithFavorites", stats.totalPacksWithFavorites)
                put("recentlyAdded", stats.recentlyAdded)
                // A null id is stored as an empty string; JSONObject.put with null would remove
                // the key instead.
                put("mostPlayedId", stats.mostPlayedId ?: "")
                put("lastUpdated", currentTime)
            }
            prefs.edit().putString(KEY_STATS, statsJson.toString()).apply()
            
        } catch (e: Exception) {
            Log.e("FavoriteManager", "更新统计信息失败", e)
        }
    }
    
    /**
     * 导出收藏数据
     */
    fun exportFavorites(): String? {
        // Returns the stored JSON exactly as saved. The result is null if nothing was ever saved,
        // and "[]" after clearAllFavorites.
        return try {
            prefs.getString(KEY_FAVORITES, null)
        } catch (e: Exception) {
            Log.e("FavoriteManager", "导出收藏数据失败", e)
            null
        }
    }
    
    /**
     * 导入收藏数据
     */
    fun importFavorites(favoritesJson: String): Boolean {
        return try {
            // Parsing follows the same rules as loadFavorites. If any entry is malformed, the
            // function throws before saveFavorites and the current list is left as it was.
            val jsonArray = JSONArray(favoritesJson)
            val favorites = mutableListOf<FavoriteVoice>()
            
            for (i in 0 until jsonArray.length()) {
                val favoriteObj = jsonArray.getJSONObject(i)
                val favorite = FavoriteVoice(
                    id = favoriteObj.getString("id"),
                    packName = favoriteObj.getString("packName"),
                    packDisplayName = favoriteObj.getString("packDisplayName"),
                    fileName = favoriteObj.getString("fileName"),
                    filePath = favoriteObj.getString("filePath"),
                    fileSize = favoriteObj.getLong("fileSize"),
                    url = favoriteObj.getString("url"),
                    streamUrl = favoriteObj.getString("streamUrl"),
                    favoriteTime = favoriteObj.getLong("favoriteTime"),
                    playCount = favoriteObj.optInt("playCount", 0),
                    lastPlayTime = favoriteObj.optLong("lastPlayTime", 0L)
                )
                favorites.add(favorite)
            }
            
            // Replaces the whole list rather than merging it, and does not check the imported
            // entries for duplicate ids.
            saveFavorites(favorites)
            updateStats()
            Log.d("FavoriteManager", "导入收藏数据成功: ${favorites.size} 项")
            true
        } catch (e: Exception) {
            Log.e("FavoriteManager", "导入收藏数据失败", e)
            false
        }
    }
}
