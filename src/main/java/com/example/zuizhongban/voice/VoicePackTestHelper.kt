/*
 * Wraps VoicePackRepository calls so that Java code can run them and get the results through
 * callback interfaces. Each async test method launches a new coroutine on the main dispatcher and
 * awaits a repository call that returns a Result. It then folds that Result into onSuccess with a
 * formatted summary, or into onFailure with a message. Any exception thrown inside the coroutine
 * is turned into an onFailure message with a coroutine-error prefix. testUrls works differently:
 * it runs synchronously and returns the three generated URLs as text.
 */
package com.example.zuizhongban.voice

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 语音包API测试辅助类
 * 供Java代码调用Kotlin挂起函数并通过回调返回结果
 */
object VoicePackTestHelper {

    /**
     * 测试健康检查
     */
    @JvmStatic
    fun testHealth(repository: VoicePackRepository, callback: TestCallback) {
        // Each call builds a fresh scope with no parent job, so the method returns at once and
        // nothing here keeps a handle to cancel the launched coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The repository call moves to an IO thread itself; both callbacks are invoked
                // on the scope's main thread, so Java callers may touch views there.
                val result = repository.healthCheck()
                // If the exception has a null message, the fallback unknown-error text is used, so
                // Java never receives null.
                result.fold(
                    onSuccess = { health ->
                        callback.onSuccess("${health.status} - ${health.service} v${health.version}")
                    },
                    onFailure = { exception ->
                        callback.onFailure(exception.message ?: "未知错误")
                    }
                )
            } catch (e: Exception) {
                // This is reached if the repository call or either callback throws, so onFailure
                // can follow an onSuccess that threw partway through.
                callback.onFailure("协程执行错误: ${e.message}")
            }
        }
    }

    /**
     * 测试获取语音包列表
     */
    @JvmStatic
    fun testVoicePacks(repository: VoicePackRepository, callback: VoicePacksCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = repository.getVoicePacks(true)
                // Only the first three packs are named, but the count is the full list size. For
                // example, five packs give count 5 and three names joined by comma-space. An empty
                // list gives count 0 and empty details.
                result.fold(
                    onSuccess = { packs ->
                        val packNames = packs
                            .take(3)
                            .joinToString(", ") { "${it.display_name}(${it.total_files}个语音)" }
                        callback.onSuccess(packs.size, packNames)
                    },
                    onFailure = { exception ->
                        callback.onFailure(exception.message ?: "未知错误")
                    }
                )
            } catch (e: Exception) {
                callback.onFailure("协程执行错误: ${e.message}")
            }
        }
    }

    /**
     * 测试搜索功能
     */
    @JvmStatic
    fun testSearch(repository: VoicePackRepository, query: String, callback: SearchCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = repository.searchVoiceFiles(query)
                // Same preview rule as the pack list: the total count plus at most three "pack -
                // file" entries.
                result.fold(
                    onSuccess = { results ->
                        val resultNames = results
                            .take(3)
                            .joinToString(", ") { "${it.pack_display_name} - ${it.file_name}" }
                        callback.onSuccess(results.size, resultNames)
                    },
                    onFailure = { exception ->
                        callback.onFailure(exception.message ?: "未知错误")
                    }
                )
            } catch (e: Exception) {
                callback.onFailure("协程执行错误: ${e.message}")
            }
        }
    }

    /**
     * 测试获取统计信息
     */
    @JvmStatic
    fun testStats(repository: VoicePackRepository, callback: StatsCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = repository.getStats()
                result.fold(
                    onSuccess = { stats ->
                        val statsInfo = """
                            总语音包数: ${stats.total_packs}
                            总语音数: ${stats.total_files}
                            近期下载: ${stats.recent_downloads}
                        """.trimIndent()
                        callback.onSuccess(statsInfo)
                    },
                    onFailure = { exception ->
                        callback.onFailure(exception.message ?: "未知错误")
                    }
                )
            } catch (e: Exception) {
                callback.onFailure("协程执行错误: ${e.message}")
            }
        }
    }

    /**
     * 测试URL生成功能
     */
    @Throws(UnsupportedEncodingException::class)
    fun testUrls(repository: VoicePackRepository): String {
        // This method is not @JvmStatic, so Java reaches it through VoicePackTestHelper.INSTANCE.
        // It runs on the caller's thread, and the declared UnsupportedEncodingException must be
        // caught or rethrown in Java.
        val downloadUrl = repository.getVoiceFileUrl("测试语音包", "测试文件.wav")
        val streamUrl = repository.getStreamUrl("测试语音包", "测试文件.wav")
        val imageUrl = repository.getImageUrl("测试语音包", "封面.jpg")

        // The two trailing spaces after the stream URL survive, because trimIndent strips only the
        // common leading indent and blank first and last lines.
        return """
            下载URL: $downloadUrl
            流媒体URL: $streamUrl  
            图片URL: $imageUrl
        """.trimIndent()
    }

    // 回调接口定义
    interface TestCallback {
        fun onSuccess(message: String)
        fun onFailure(error: String)
    }

    /**
     * VoicePacksCallback and SearchCallback share the same shape: a total count plus a preview
     * string.
     */
    interface VoicePacksCallback {
        fun onSuccess(count: Int, details: String)
        fun onFailure(error: String)
    }

    interface SearchCallback {
        fun onSuccess(count: Int, details: String)
        fun onFailure(error: String)
    }

    interface StatsCallback {
        fun onSuccess(statsInfo: String)
        fun onFailure(error: String)
    }
}
