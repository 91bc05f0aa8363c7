/*
 * Holds shared settings for the voice pack service, meaning timeouts, retry limits and cache
 * duration, along with helpers that build request URLs. BASE_URL is computed again through
 * Constants.host on every access.
 */
package com.example.zuizhongban.voice

import com.example.zuizhongban.Constants

/**
 * 声音包服务配置
 */
object VoicePackConfig {
    
    // 服务器配置
    val BASE_URL: String get() = Constants.host("http://203.0.113.10:6602/")
    
    // 超时配置
    const val CONNECT_TIMEOUT_SECONDS = 15L
    const val READ_TIMEOUT_SECONDS = 30L
    const val WRITE_TIMEOUT_SECONDS = 15L
    
    // 重试配置
    const val MAX_RETRY_ATTEMPTS = 3
    const val RETRY_DELAY_MS = 1000L
    
    // 缓存配置
    const val CACHE_DURATION_HOURS = 6L
    
    /**
     * 获取完整的API URL
     */
    fun getApiUrl(endpoint: String): String {
        return "${BASE_URL.trimEnd('/')}/${endpoint.trimStart('/')}"
    }
    
    /**
     * 验证服务器URL格式
     */
    fun isValidServerUrl(url: String): Boolean {
        // This checks only the scheme prefix; the rest of the string is not checked.
        return url.startsWith("http://") || url.startsWith("https://")
    }
    
    /**
     * 获取最佳服务器URL
     */
    fun getBestServerUrl(): String {
        return BASE_URL
    }
}
