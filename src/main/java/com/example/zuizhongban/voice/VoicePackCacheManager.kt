/*
 * Keeps voice pack lists and per-pack details in two layers: a process-wide in-memory map and a
 * private SharedPreferences file that holds Gson JSON. Writers update both layers. Readers try
 * memory first, then parse JSON from disk and put the result back into memory. Every read first
 * passes isCacheValid, which checks only the version and timestamp that cacheVoicePacks writes.
 * Because of that single gate, all entries expire together two hours after the last list write.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap

/**
 * 声音包缓存管理器 - 单例模式
 * 1. 管理缓存过期时间
 * 2. 提供缓存预热功能
 * 3. 管理缓存版本
 */
class VoicePackCacheManager private constructor(context: Context) {
    /**
     * Detail and file keys are built by appending the pack name to a prefix, so each pack gets its
     * own preference entry.
     */
    companion object {
        private const val KEY_VOICE_PACKS = "voice_packs"
        private const val KEY_VOICE_PACKS_SUMMARY = "voice_packs_summary"
        private const val KEY_VOICE_PACK_DETAIL_PREFIX = "voice_pack_detail_"
        private const val KEY_VOICE_PACK_FILES_PREFIX = "voice_pack_files_"
        private const val KEY_CACHE_TIMESTAMP = "cache_timestamp"
        private const val KEY_CACHE_VERSION = "cache_version"
        
        /**
         * Reads compare this against the stored version, so raising it makes every existing entry
         * read as invalid.
         */
        private const val CURRENT_CACHE_VERSION = 1
        
        @Volatile
        private var INSTANCE: VoicePackCacheManager? = null
        
        /**
         * Double-checked locking builds only one instance, and it holds the application context
         * rather than the caller's context.
         */
        fun getInstance(context: Context): VoicePackCacheManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VoicePackCacheManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences("voice_pack_cache", Context.MODE_PRIVATE)
    
    private val gson = Gson()
    
    // 内存缓存
    private val memoryCache = ConcurrentHashMap<String, Any>()
    
    // 缓存过期时间（2小时）
    private val CACHE_DURATION_MS = 2 * 60 * 60 * 1000L
    
    /**
     * 缓存声音包列表
     */
    fun cacheVoicePacks(voicePackList: List<VoicePack>) {
        // One timestamp goes to both layers; this write is the only place the validity stamp and
        // version are set.
        val timeStamp = System.currentTimeMillis()
        sharedPreferences.edit()
            .putString(KEY_VOICE_PACKS, gson.toJson(voicePackList))
            .putLong(KEY_CACHE_TIMESTAMP, timeStamp)
            .putInt(KEY_CACHE_VERSION, CURRENT_CACHE_VERSION)
            .apply()
        
        // 内存缓存
        memoryCache[KEY_VOICE_PACKS] = voicePackList
        memoryCache[KEY_CACHE_TIMESTAMP] = timeStamp
        
        Log.d("VoicePackCache", "${voicePackList.size}")
    }
    
    /**
     * 获取缓存的声音包列表
     */
    fun getCachedVoicePacks(): List<VoicePack>? {
        // 首先检查内存缓存
        val memoryCached = memoryCache[KEY_VOICE_PACKS] as? List<VoicePack>
        // A memory hit is still checked against the on-disk timestamp, so entries in memory expire
        // on the same schedule as disk.
        if (memoryCached != null && isCacheValid()) {
            Log.d("VoicePackCache", "")
            return memoryCached
        }
        
        // 检查磁盘缓存是否有效
        if (!isCacheValid()) {
            Log.d("VoicePackCache", "")
            return null
        }
        
        // 从磁盘加载
        val jsonStr = sharedPreferences.getString(KEY_VOICE_PACKS, null) ?: return null
        return try {
            // A TypeToken carries the element type, which a plain class literal for List would
            // lose to erasure.
            val type = object : TypeToken<List<VoicePack>>() {}.type
            val voicePackList: List<VoicePack> = gson.fromJson(jsonStr, type)
            
            // 更新内存缓存
            memoryCache[KEY_VOICE_PACKS] = voicePackList
            Log.d("VoicePackCache", "${voicePackList.size}")
            
            voicePackList
        } catch (e: Exception) {
            Log.e("VoicePackCache", "", e)
            null
        }
    }
    
    /**
     * 缓存声音包详情
     */
    fun cacheVoicePackDetail(packName: String, voicePack: VoicePack) {
        // Saving a detail does not touch the timestamp or version, so whether it can be read
        // depends on the last cacheVoicePacks call.
        val cacheKey = KEY_VOICE_PACK_DETAIL_PREFIX + packName
        
        sharedPreferences.edit()
            .putString(cacheKey, gson.toJson(voicePack))
            .apply()
        
        memoryCache[cacheKey] = voicePack
        
        Log.d("VoicePackCache", "$packName")
    }
    
    /**
     * 获取缓存的声音包详情
     */
    fun getCachedVoicePackDetail(packName: String): VoicePack? {
        val cacheKey = KEY_VOICE_PACK_DETAIL_PREFIX + packName
        
        // 检查内存缓存
        val memoryCached = memoryCache[cacheKey] as? VoicePack
        if (memoryCached != null && isCacheValid()) {
            Log.d("VoicePackCache", "$packName")
            return memoryCached
        }
        
        if (!isCacheValid()) {
            return null
        }
        
        // 从磁盘加载
        val jsonStr = sharedPreferences.getString(cacheKey, null) ?: return null
        return try {
            val voicePack: VoicePack = gson.fromJson(jsonStr, VoicePack::class.java)
            memoryCache[cacheKey] = voicePack
            Log.d("VoicePackCache", "$packName")
            voicePack
        } catch (e: Exception) {
            Log.e("VoicePackCache", "$packName", e)
            null
        }
    }
    
    
    /**
     * 检查缓存是否有效
     */
    private fun isCacheValid(): Boolean {
        // Both values default to 0 when missing. Version 0 never equals the current version, so a
        // cache that was never written is invalid.
        val cacheTime = sharedPreferences.getLong(KEY_CACHE_TIMESTAMP, 0)
        val cacheVersion = sharedPreferences.getInt(KEY_CACHE_VERSION, 0)
        
        // 检查版本
        if (cacheVersion != CURRENT_CACHE_VERSION) {
            return false
        }
        
        val currentTime = System.currentTimeMillis()
        
        // 检查是否过期
        return currentTime - cacheTime < CACHE_DURATION_MS
    }
    
    /**
     * 清除所有缓存
     */
    fun clearCache() {
        // This also removes the version key, so every read returns null until cacheVoicePacks runs
        // again.
        sharedPreferences.edit().clear().apply()
        memoryCache.clear()
        
        Log.d("VoicePackCache", "清除所有缓存")
    }
    
    /**
     * 清除过期缓存
     */
    fun clearExpiredCache() {
        // Expiry wipes everything, including per-pack details, not just the list.
        if (!isCacheValid()) {
            clearCache()
            Log.d("VoicePackCache", "清除过期缓存")
        }
    }
    
    /**
     * 获取缓存信息
     */
    fun getCacheInfo(): CacheInfo {
        val cacheTime = sharedPreferences.getLong(KEY_CACHE_TIMESTAMP, 0)
        // When nothing has been stored, cacheTime is 0, so the age equals the current epoch
        // milliseconds.
        val cacheAge = System.currentTimeMillis() - cacheTime
        val isValid = isCacheValid()
        val memoryCacheSize = memoryCache.size
        
        return CacheInfo(
            isValid,
            cacheAge,
            memoryCacheSize,
            cacheTime
        )
    }
    
    /**
     * 预热缓存 - 预加载声音包列表
     */
    fun warmUpCache() {
        // 只预加载声音包列表，不预加载详情
        getCachedVoicePacks() // 触发加载到内存
        // The list is loaded into memory only if the disk copy is still valid; otherwise this does
        // nothing apart from logging.
        Log.d("VoicePackCache", "缓存预热完成")
    }
}
