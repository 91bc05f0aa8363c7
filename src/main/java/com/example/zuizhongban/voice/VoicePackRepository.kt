/*
 * Fetches voice pack lists, single-pack details, search results, statistics and health status from
 * a Retrofit HTTP service, and builds encoded image, audio and stream URLs under the same base
 * URL. List and detail reads check the cache first, then the network with a bounded retry loop,
 * then the cache again as a fallback. Each successful network result from those two reads is
 * written back through VoicePackCacheManager. Search retries but never touches the cache, while
 * stats and health make a single attempt. Each fetch method reports its outcome through a Result,
 * and every network call builds a fresh API service from the lazily created Retrofit template.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 语音包数据仓库
 * 统一管理API调用和缓存，提供简洁的数据访问接口
 */
class VoicePackRepository(private val context: Context) {
    
    /**
     * BASE_URL is a getter, so each access reads VoicePackConfig again. The URL builders below
     * append path text straight after it, so it must end with '/', which Retrofit's baseUrl also
     * requires.
     */
    companion object {
        val BASE_URL: String get() = VoicePackConfig.BASE_URL
        val CACHE_DURATION_HOURS = 6L
    }
    
    /**
     * The cache comes from a getInstance call, so other holders of the same manager can read the
     * lists and details written here.
     */
    private val cacheManager = VoicePackCacheManager.getInstance(context)
    
    // 日志拦截器
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC logs only the request line and the response code and size, not headers or bodies.
        level = HttpLoggingInterceptor.Level.BASIC
    }
    
    // Retrofit实例
    private val retrofit by lazy {
        // Created once on first use, so it fixes the base URL read at that moment. Only
        // getApiService uses it, as a template that newBuilder copies.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    
    // 网络优化配置的OkHttp客户端 + 日志拦截器
    private suspend fun getOptimizedHttpClient(): OkHttpClient {
        // newBuilder keeps the optimized client's settings and adds the logging interceptor only
        // to the copy it returns.
        return NetworkOptimizer.getOptimizedHttpClient(context)
            .newBuilder()
            .addInterceptor(loggingInterceptor)
            .build()
    }
    
    // 获取带网络优化的API服务
    private suspend fun getApiService(): VoicePackApiService {
        val optimizedClient = getOptimizedHttpClient()
        
        // Retrofit.newBuilder keeps the template's base URL and Gson converter and swaps in the
        // client, so every call yields a new service bound to a freshly built client.
        return retrofit.newBuilder()
            .client(optimizedClient)
            .build()
            .create(VoicePackApiService::class.java)
    }
    
    /**
     * 获取所有语音包列表
     * 优先使用缓存，缓存过期时从网络获取
     * 
     * @param forceRefresh 是否强制从网络刷新
     * @return 语音包列表
     */
    suspend fun getVoicePacks(forceRefresh: Boolean = false): Result<List<VoicePack>> = withContext(Dispatchers.IO) {
        // 1. 尝试从缓存获取 (除非强制刷新)
        if (!forceRefresh) {
            // A non-null result returns at once with no network request. forceRefresh skips this
            // read but not the fallback read after the loop.
            val cachedData = cacheManager.getCachedVoicePacks()
            if (cachedData != null) {
                Log.d("VoicePackRepo", "使用缓存数据，共${cachedData.size}个语音包")
                return@withContext Result.success(cachedData)
            }
        }
        
        // 2. 从网络获取
        Log.d("VoicePackRepo", "从网络获取语音包数据")
        
        // retryCount counts finished attempts from 0, and the hard-coded checks against 2 treat
        // the third attempt (retryCount 2) as the last one.
        var retryCount = 0
        var lastException: Exception? = null
        
        // 简单重试机制 (最多3次)
        while (retryCount < VoicePackConfig.MAX_RETRY_ATTEMPTS) {
            // Worked path: attempt 0 throws, and retryCount becomes 1 after a delay. Attempt 1
            // gets HTTP 500, and retryCount becomes 2. Attempt 2 gets 500 again, so the method
            // returns a failure reading "HTTP 500" without reaching the cache fallback below.
            try {
                val response = getApiService().getVoicePacks()
                
                // Success needs both a 2xx status and success == true in the body. A 2xx response
                // whose body says success false is handled like a server error.
                if (response.isSuccessful && response.body()?.success == true) {
                    val voicePacks = response.body()!!.data
                    
                    // 缓存数据
                    cacheManager.cacheVoicePacks(voicePacks)
                    
                    Log.d("VoicePackRepo", "网络获取成功，共${voicePacks.size}个语音包")
                    return@withContext Result.success(voicePacks)
                }
                
                // 服务器返回错误
                if (retryCount >= 2) {
                    return@withContext Result.failure(Exception("获取语音包列表失败: HTTP ${response.code()}"))
                }
                
            } catch (e: Exception) {
                Log.w("VoicePackRepo", "网络请求失败 (尝试${retryCount + 1}): ${e.message}")
                lastException = e
                
                // An exception on the third attempt leaves the loop, so unlike a server error it
                // still reaches the cache fallback, with lastException set.
                if (retryCount >= 2) {
                    break
                }
            }
            
            // The delay runs after every attempt that neither returned nor broke out, including
            // after a server error.
            retryCount++
            delay(VoicePackConfig.RETRY_DELAY_MS) // 重试延迟
        }
        
        // 所有重试都失败，尝试返回缓存的数据 (即使过期)
        val expiredCache = cacheManager.getCachedVoicePacks()
        // This second cache read is reached after exceptions used up the attempts. It uses the
        // same getCachedVoicePacks call as the first read.
        if (expiredCache != null) {
            Log.w("VoicePackRepo", "网络失败，使用过期缓存数据")
            return@withContext Result.success(expiredCache)
        }
        
        // If no attempt threw, lastException is null and the message text ends in null.
        return@withContext Result.failure(Exception("网络连接失败，请检查网络连接: ${lastException?.message}"))
    }
    
    /**
     * 获取特定语音包的详细信息
     * 
     * @param packName 语音包名称
     * @param forceRefresh 是否强制从网络刷新 (默认使用缓存)
     * @return 语音包详细信息
     */
    suspend fun getVoicePackDetail(packName: String, forceRefresh: Boolean = false): Result<VoicePack> = withContext(Dispatchers.IO) {
        // 1. 尝试从缓存获取详细信息(除非强制刷新)
        if (!forceRefresh) {
            // The detail cache is keyed by packName. refreshVoicePackDetail reaches the network by
            // passing forceRefresh true.
            val cachedDetail = cacheManager.getCachedVoicePackDetail(packName)
            if (cachedDetail != null) {
                Log.d("VoicePackRepo", "使用缓存的语音包详情: $packName")
                return@withContext Result.success(cachedDetail)
            }
        }
        
        // 2. 从网络获取详细信息
        Log.d("VoicePackRepo", "从网络获取语音包详情: $packName")
        
        var retryCount = 0
        
        // Unlike getVoicePacks, neither a server error nor an exception ends this loop early.
        // Every attempt up to VoicePackConfig.MAX_RETRY_ATTEMPTS runs before the fallback.
        while (retryCount < VoicePackConfig.MAX_RETRY_ATTEMPTS) {
            try {
                val response = getApiService().getVoicePackDetail(packName)
                Log.d("VoicePackRepo", "请求语音包详情: $packName, HTTP状态: ${response.code()}")
                
                if (response.isSuccessful && response.body()?.success == true) {
                    val voicePack = response.body()?.data!!
                    
                    // 缓存详细信息
                    cacheManager.cacheVoicePackDetail(packName, voicePack)
                    
                    Log.d("VoicePackRepo", "网络获取语音包详情成功: $packName, 文件数: ${voicePack.total_files}")
                    return@withContext Result.success(voicePack)
                }
                
                // 服务器返回错误信息
                val errorBody = response.body()
                // Prefers the error text from the parsed body. When the body is null, as Retrofit
                // gives for a non-2xx response, the message falls back to the code, e.g. "HTTP
                // 404".
                val errorMsg = errorBody?.error ?: "HTTP ${response.code()}"
                Log.w("VoicePackRepo", "语音包详情请求失败 (尝试${retryCount + 1}): $errorMsg")
                
                // Delays follow only attempts 0 and 1, so there is no wait before the loop ends
                // after the third attempt.
                if (retryCount < 2) {
                    delay(VoicePackConfig.RETRY_DELAY_MS) // 重试延迟
                }
                
            } catch (e: Exception) {
                Log.w("VoicePackRepo", "网络请求语音包详情异常 (尝试${retryCount + 1}): ${e.message}")
                
                if (retryCount < 2) {
                    delay(VoicePackConfig.RETRY_DELAY_MS) // 重试延迟
                }
            }
            
            // Incremented after both kinds of failed attempt, so the loop ends once retryCount
            // reaches the configured maximum.
            retryCount++
        }
        
        // 3. 网络失败，尝试使用过期缓存
        val expiredCache = cacheManager.getCachedVoicePackDetail(packName)
        // Any detail cached for this packName is returned as success, so callers cannot tell fresh
        // network data from a fallback by the Result alone.
        if (expiredCache != null) {
            Log.w("VoicePackRepo", "网络失败，使用缓存的语音包详情: $packName")
            return@withContext Result.success(expiredCache)
        }
        
        return@withContext Result.failure(Exception("无法获取语音包详情，网络请求失败且无可用缓存"))
    }
    
    /**
     * 强制刷新语音包详细信息（从网络获取最新数据）
     */
    suspend fun refreshVoicePackDetail(packName: String): Result<VoicePack> {
        return getVoicePackDetail(packName, forceRefresh = true)
    }
    
    /**
     * 搜索语音文件
     * 
     * @param query 搜索关键词
     * @param packName 可选的语音包名称过滤
     * @return 搜索结果列表
     */
    suspend fun searchVoiceFiles(query: String, packName: String? = null): Result<List<VoiceSearchItem>> = withContext(Dispatchers.IO) {
        // A blank query (empty or whitespace only) fails before any request is made, so it uses no
        // attempt.
        if (query.isBlank()) {
            return@withContext Result.failure(Exception("搜索关键词不能为空"))
        }
        
        Log.d("VoicePackRepo", "搜索语音文件: '$query' in pack: $packName")
        
        var retryCount = 0
        
        // 简单重试机制 (最多3次)
        while (retryCount < VoicePackConfig.MAX_RETRY_ATTEMPTS) {
            try {
                val response = getApiService().searchVoiceFiles(query, packName)
                
                // The body wraps a result object whose count is only logged; its data list is what
                // callers receive.
                if (response.isSuccessful && response.body()?.success == true) {
                    val searchResult = response.body()?.data!!
                    Log.d("VoicePackRepo", "搜索成功，找到${searchResult.count}个结果")
                    return@withContext Result.success(searchResult.data)
                }
                
                // As in getVoicePacks, a server error on the third attempt returns failure at
                // once. An exception on that attempt also returns failure, carrying the
                // exception's message, instead of breaking out.
                if (retryCount >= 2) {
                    return@withContext Result.failure(Exception("搜索失败: HTTP ${response.code()}"))
                }
                
            } catch (e: Exception) {
                if (retryCount >= 2) {
                    return@withContext Result.failure(Exception("搜索失败: ${e.message}"))
                }
            }
            
            // A fixed 500 ms delay is used here instead of VoicePackConfig.RETRY_DELAY_MS.
            retryCount++
            delay(500) // 搜索重试延迟较短
        }
        
        // Reached only if the loop runs out before attempt 2 returns, which depends on the
        // configured maximum.
        Result.failure(Exception("搜索失败"))
    }
    
    /**
     * 获取统计信息
     * 
     * @return 统计数据
     */
    suspend fun getStats(): Result<VoicePackStats> = withContext(Dispatchers.IO) {
        // Makes a single attempt with no retry and no cache. Any exception thrown inside is turned
        // into a failure Result carrying its message.
        try {
            val response = getApiService().getStats()
            
            if (response.isSuccessful && response.body()?.success == true) {
                val stats = response.body()?.data!!
                Log.d("VoicePackRepo", "获取统计信息成功")
                return@withContext Result.success(stats)
            }
            
            Result.failure(Exception("获取统计信息失败: HTTP ${response.code()}"))
            
        } catch (e: Exception) {
            Result.failure(Exception("获取统计信息失败: ${e.message}"))
        }
    }
    
    /**
     * 健康检查
     * 
     * @return 健康状态
     */
    suspend fun healthCheck(): Result<HealthStatus> = withContext(Dispatchers.IO) {
        // Same single-attempt shape as getStats. Success means a 2xx response with success true,
        // whatever status value the body carries; that status is only logged.
        try {
            val response = getApiService().healthCheck()
            
            if (response.isSuccessful && response.body()?.success == true) {
                val health = response.body()?.data!!
                Log.d("VoicePackRepo", "健康检查成功: ${health.status}")
                return@withContext Result.success(health)
            }
            
            Result.failure(Exception("健康检查失败: HTTP ${response.code()}"))
            
        } catch (e: Exception) {
            Result.failure(Exception("健康检查失败: ${e.message}"))
        }
    }
    
    /**
     * 强制刷新语音包列表（忽略缓存）
     * 
     * @return 最新的语音包列表
     */
    suspend fun refreshVoicePacks(): Result<List<VoicePack>> {
        return getVoicePacks(forceRefresh = true)
    }
    
    /**
     * 清除缓存
     */
    fun clearCache() {
        // Delegates to the shared cache manager, which decides what is removed.
        cacheManager.clearCache()
    }
    
    /**
     * 获取图片URL (处理中文字符编码)
     * 
     * @param packName 语音包名称
     * @param imageName 图片名称
     * @return 完整的图片URL
     */
    fun getImageUrl(packName: String, imageName: String): String {
        // Each segment is encoded on its own, so a '/' inside a name becomes %2F and cannot split
        // the path. UTF-8 is used, e.g. "中" becomes "%E4%B8%AD". This is path-segment encoding, so a
        // space becomes %20, not '+'.
        val encodedPackName = Uri.encode(packName)
        val encodedImageName = Uri.encode(imageName)
        
        // 图片API路径: /image/{packName}/{imageName}
        val imageUrl = "${BASE_URL}image/$encodedPackName/$encodedImageName"
        
        Log.d("VoicePackRepo", "图片URL: $imageUrl")
        return imageUrl
    }
    
    /**
     * 获取音频文件URL (处理中文字符编码)
     * 
     * @param packName 语音包名称
     * @param filename 音频文件名
     * @return 完整的音频URL
     */
    fun getVoiceFileUrl(packName: String, filename: String): String {
        // Uses the same per-segment Uri.encode as getImageUrl, so a name containing '/' stays one
        // path segment.
        val encodedPackName = Uri.encode(packName)
        val encodedFilename = Uri.encode(filename)
        
        // 音频API路径: /voice/{packName}/{filename}
        return "${BASE_URL}voice/$encodedPackName/$encodedFilename"
    }
    
    /**
     * 获取流媒体音频URL (处理中文字符编码)
     * 
     * @param packName 语音包名称
     * @param filename 音频文件名
     * @return 流媒体音频URL
     */
    fun getStreamUrl(packName: String, filename: String): String {
        // Encoded the same way as getVoiceFileUrl; the two differ only in the voice/ versus
        // stream/ path prefix.
        val encodedPackName = Uri.encode(packName)
        val encodedFilename = Uri.encode(filename)
        
        // 流媒体API路径: /stream/{packName}/{filename}
        val streamUrl = "${BASE_URL}stream/$encodedPackName/$encodedFilename"
        
        // The full encoded URL, including the pack and file names, goes to logcat on every call.
        Log.d("VoicePackRepo", "流媒体URL: $streamUrl")
        return streamUrl
    }
}
