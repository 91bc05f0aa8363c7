/*
 * Prepares the voice pack cache at startup and reports its state as text. initialize calls
 * clearExpiredCache on the caller's thread, then warms the cache on a new background thread, so
 * startup does not wait and warm-up errors are only logged. getCacheStats reads a snapshot from
 * the same shared manager and formats it.
 */
package com.example.zuizhongban.voice

import android.app.Application
import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 数据缓存初始化器
 * 在应用启动时预热缓存
 */
object VoicePackCacheInitializer {
    
    fun initialize(application: Application) {
        val cacheManager = VoicePackCacheManager.getInstance(application)
        
        // 清理过期缓存
        cacheManager.clearExpiredCache()
        
        // 在后台线程预热缓存
        Thread {
            try {
                cacheManager.warmUpCache()
                Log.d("VoicePackInit", "缓存系统初始化完成")
            } catch (e: Exception) {
                Log.e("VoicePackInit", "缓存初始化失败", e)
            }
        }.start()
    }
    
    /**
     * 获取缓存状态信息
     */
    fun getCacheStats(context: Context): String {
        val manager = VoicePackCacheManager.getInstance(context)
        val cacheInfo = manager.getCacheInfo()
        
        return buildString {
            appendLine("缓存状态: ${if (cacheInfo.isValid) "有效" else "无效"}")
            // Dividing by 1000 and labelling the result 秒 treats cacheAge as milliseconds, so
            // 65500 shows as 65秒.
            appendLine("缓存年龄: ${cacheInfo.cacheAge / 1000}秒")
            appendLine("内存缓存项: ${cacheInfo.memorySize}个")
            // The pattern keeps only the 24-hour time of day in the default time zone, so the date
            // is not shown.
            append("最后更新: ${SimpleDateFormat("HH:mm:ss").format(Date(cacheInfo.lastUpdateTime))}")
        }
    }
}
