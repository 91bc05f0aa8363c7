/*
 * Builds OkHttp clients and picks retry settings around a single latency probe.
 * getOptimizedHttpClient first times one GET to the api/health URL on the IO dispatcher and logs
 * whether it took longer than 500 ms. It then builds a client with the VoicePackConfig timeouts
 * and retry on connection failure, so the measured latency only reaches the log. getRetryStrategy
 * applies the same threshold to a latency the caller supplies, and getNetworkType reads the active
 * network's transports on its own.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkOptimizer {
    /**
     * In milliseconds; a latency of exactly 500 still counts as fast.
     */
    private const val FAST_NETWORK_THRESHOLD = 500L
    private val TEST_URL = VoicePackConfig.getApiUrl("api/health")

    suspend fun getOptimizedHttpClient(context: Context): OkHttpClient {
        return withContext(Dispatchers.IO) {
            val networkSpeed = measureNetworkSpeed()
            val isSlowNetwork = networkSpeed > FAST_NETWORK_THRESHOLD
            
            Log.d("NetworkOptimizer", "网络延迟: ${networkSpeed}ms, 慢网络: $isSlowNetwork")
            
            OkHttpClient.Builder()
                // 针对内网穿透优化的超时配置
                .connectTimeout(VoicePackConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)  // 连接超时15秒，适合内网穿透的网络延迟
                .readTimeout(VoicePackConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)     // 读取超时30秒
                .writeTimeout(VoicePackConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)     // 写入超时15秒
                .also { 
                    Log.d("NetworkOptimizer", "使用内网穿透优化配置: 连接超时15s, 读取超时30s") 
                }
                .retryOnConnectionFailure(true)         // 连接失败时重试
                .build()
        }
    }

    private suspend fun measureNetworkSpeed(): Long {
        return withContext(Dispatchers.IO) {
            try {
                val startTime = System.currentTimeMillis()
                // Timing stops once execute returns with the response headers, before any body is
                // read, and any HTTP status, even an error, counts as a successful probe.
                val response = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                    .newCall(Request.Builder().url(TEST_URL).build())
                    .execute()
                
                response.use {
                    val endTime = System.currentTimeMillis()
                    endTime - startTime
                }
            } catch (e: Exception) {
                Log.w("NetworkOptimizer", "网络速度测试失败: ${e.message}")
                // Any failed or unreachable probe returns this sentinel, which is above the
                // threshold, so the network is classed as slow.
                Long.MAX_VALUE
            }
        }
    }

    fun getNetworkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        // If this lookup returns null, every safe-call check below fails and the result is
        // UNKNOWN.
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        
        // Transports are checked in order, so a network with both Wi-Fi and cellular transports
        // reports WIFI.
        return when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "CELLULAR"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ETHERNET"
            else -> "UNKNOWN"
        }
    }

    /**
     * For example, 800 ms gives one retry with a 3000 ms delay, while 500 ms gives two retries
     * with a 1000 ms delay.
     */
    fun getRetryStrategy(networkSpeed: Long): RetryStrategy {
        return if (networkSpeed > FAST_NETWORK_THRESHOLD) {
            RetryStrategy(maxRetries = 1, delayMs = 3000)
        } else {
            RetryStrategy(maxRetries = 2, delayMs = 1000)
        }
    }
}
