package com.example.zuizhongban.voice

/**
 * 缓存状态信息；cacheAge 与 lastUpdateTime 单位为毫秒
 */
data class CacheInfo(
    val isValid: Boolean,
    val cacheAge: Long,
    val memorySize: Int,
    val lastUpdateTime: Long
)
