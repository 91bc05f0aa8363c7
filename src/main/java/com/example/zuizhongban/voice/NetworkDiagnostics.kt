/*
 * Checks whether the voice-pack server can be reached and whether its API answers, by sending
 * plain GET requests to `VoicePackConfig.BASE_URL` and folding the results into one
 * `DiagnosticsResult`. The four checks run one after another on the IO dispatcher, and each builds
 * its own `OkHttpClient` with its own timeouts. Each check turns any thrown exception into a
 * failed `DiagnosticTest` with responseTime -1, so `runDiagnostics` always gets four results.
 * Apart from the base URL, the checks share no state.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkDiagnostics {
    private const val TAG = "NetworkDiagnostics"

    /**
     * 运行完整的网络诊断
     */
    suspend fun runDiagnostics(context: Context): DiagnosticsResult = withContext(Dispatchers.IO) {
        // Results are appended in the order the checks run, and each check suspends until it
        // finishes, so no two requests overlap.
        val tests = mutableListOf<DiagnosticTest>()
        // Endpoint URLs are made by joining strings with no separator added, so they are only well
        // formed when this base ends with a slash.
        val baseUrl = VoicePackConfig.BASE_URL
        
        Log.d(TAG, "开始网络诊断 - 服务器地址: $baseUrl")
        
        // 测试1: 基本连通性
        val connectivityTest = testBasicConnectivity(baseUrl)
        tests.add(connectivityTest)
        
        // 测试2: 健康检查API
        val healthTest = testHealthCheck(baseUrl)
        tests.add(healthTest)
        
        // 测试3: 语音包列表API
        val voicePacksTest = testVoicePacksList(baseUrl)
        tests.add(voicePacksTest)
        
        // 测试4: 语音包详情API
        val voicePackDetailTest = testVoicePackDetail(baseUrl)
        tests.add(voicePackDetailTest)
        
        // For example, if three checks pass, allSuccess is false and the summary reads 3/4; one
        // failed check is enough to make the whole result fail.
        val allSuccess = tests.all { it.success }
        val successCount = tests.count { it.success }
        
        return@withContext DiagnosticsResult(
            success = allSuccess,
            tests = tests,
            summary = "诊断完成: $successCount/${tests.size} 项测试通过"
        )
    }

    /**
     * 测试基本连通性
     */
    private suspend fun testBasicConnectivity(baseUrl: String): DiagnosticTest = 
        withContext(Dispatchers.IO) {
            try {
                // A client built here is used for this one request only, and the two timeouts let
                // a hung server end the check after at most about 10 seconds per phase.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                
                val request = Request.Builder()
                    .url(baseUrl)
                    .build()
                
                // The timing covers only execute(), meaning connect and response headers; this
                // check never reads the response body.
                val startTime = System.currentTimeMillis()
                val response = client.newCall(request).execute()
                val endTime = System.currentTimeMillis()
                
                // use() closes the response even when building the result throws, which releases
                // the connection.
                response.use {
                    DiagnosticTest(
                        name = "基本连通性",
                        success = response.isSuccessful,
                        message = if (response.isSuccessful) {
                            "连接成功 (${endTime - startTime}ms)"
                        } else {
                            "HTTP ${response.code}: ${response.message}"
                        },
                        responseTime = endTime - startTime
                    )
                }
            } catch (e: Exception) {
                // This catches an invalid URL from Request.Builder as well as DNS, connect and
                // timeout failures; -1 marks that no time was measured.
                DiagnosticTest(
                    name = "基本连通性",
                    success = false,
                    message = "连接失败: ${e.message}",
                    responseTime = -1L
                )
            }
        }

    /**
     * 测试健康检查API
     */
    private suspend fun testHealthCheck(baseUrl: String): DiagnosticTest = 
        withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                
                // For example, a base ending in a slash plus api/health becomes a single path with
                // no double slash.
                val healthUrl = "${baseUrl}api/health"
                val request = Request.Builder()
                    .url(healthUrl)
                    .build()
                
                val startTime = System.currentTimeMillis()
                val response = client.newCall(request).execute()
                val endTime = System.currentTimeMillis()
                
                response.use {
                    // The body is read after endTime was taken, so the reported time does not
                    // include downloading it.
                    val body = response.body?.string()
                    // This is a substring match, not JSON parsing, so a reply written as
                    // "success": true with a space does not count as healthy.
                    val isHealthy = body?.contains("\"success\":true") == true
                    
                    // The message depends only on the HTTP status, so a 2xx reply without the
                    // success marker gives success=false together with the normal-response
                    // message.
                    DiagnosticTest(
                        name = "健康检查API",
                        success = response.isSuccessful && isHealthy,
                        message = if (response.isSuccessful) {
                            "API响应正常 (${endTime - startTime}ms)"
                        } else {
                            "API失败: HTTP ${response.code}"
                        },
                        responseTime = endTime - startTime
                    )
                }
            } catch (e: Exception) {
                DiagnosticTest(
                    name = "健康检查API",
                    success = false,
                    message = "请求失败: ${e.message}",
                    responseTime = -1L
                )
            }
        }

    /**
     * 测试语音包列表API
     */
    private suspend fun testVoicePacksList(baseUrl: String): DiagnosticTest = 
        withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                
                // Longer timeouts than the other checks, with a 30-second read, allow for a list
                // that may be large.
                val packsUrl = "${baseUrl}api/voice_packs"
                val request = Request.Builder()
                    .url(packsUrl)
                    .build()
                
                val startTime = System.currentTimeMillis()
                val response = client.newCall(request).execute()
                val endTime = System.currentTimeMillis()
                
                response.use {
                    val body = response.body?.string()
                    // This matches the start of a data array, so an empty list ("data":[]) still
                    // counts as having data.
                    val hasData = body?.contains("\"data\":[") == true
                    
                    DiagnosticTest(
                        name = "语音包列表API",
                        success = response.isSuccessful && hasData,
                        message = when {
                            // HTTP failure is checked first, so a non-2xx reply never reaches the
                            // no-data message even if its body has the marker.
                            !response.isSuccessful -> "API失败: HTTP ${response.code}"
                            !hasData -> "API正常但无数据 (${endTime - startTime}ms)"
                            else -> "数据加载成功 (${endTime - startTime}ms)"
                        },
                        responseTime = endTime - startTime
                    )
                }
            } catch (e: Exception) {
                DiagnosticTest(
                    name = "语音包列表API",
                    success = false,
                    message = "请求超时或失败: ${e.message}",
                    responseTime = -1L
                )
            }
        }

    /**
     * 测试语音包详情API
     */
    private suspend fun testVoicePackDetail(baseUrl: String): DiagnosticTest = 
        withContext(Dispatchers.IO) {
            try {
                // This client serves only the list request, which is not timed.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                
                // 先获取语音包列表
                val listUrl = "${baseUrl}api/voice_packs"
                val listRequest = Request.Builder().url(listUrl).build()
                // The list is fetched again here rather than reusing the previous check's result,
                // so this check works on its own.
                val listResponse = client.newCall(listRequest).execute()
                
                listResponse.use {
                    if (!listResponse.isSuccessful) {
                        // return@use leaves only the use block, and its value becomes the result
                        // of the whole withContext.
                        return@use DiagnosticTest(
                            name = "语音包详情API",
                            success = false,
                            message = "无法获取语音包列表",
                            responseTime = -1L
                        )
                    }
                    
                    val body = listResponse.body?.string()
                    
                    // A null body, or a body without the data marker, falls to the list-empty
                    // branch below.
                    if (body != null && body.contains("\"data\":[")) {
                        // 测试一个具体的语音包
                        val testUrl = "${baseUrl}api/voice_pack/test"
                        val testRequest = Request.Builder().url(testUrl).build()
                        
                        // The probe uses a second client with longer timeouts than the list
                        // request.
                        val testClient = OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build()
                        
                        val startTime = System.currentTimeMillis()
                        val testResponse = testClient.newCall(testRequest).execute()
                        val endTime = System.currentTimeMillis()
                        
                        testResponse.use {
                            DiagnosticTest(
                                name = "语音包详情API",
                                success = testResponse.code == 200 || testResponse.code == 404, // 404也视为接口可用
                                message = "详情API响应正常 (${endTime - startTime}ms, HTTP ${testResponse.code})",
                                responseTime = endTime - startTime
                            )
                        }
                    } else {
                        DiagnosticTest(
                            name = "语音包详情API",
                            success = false,
                            message = "语音包列表为空",
                            responseTime = -1L
                        )
                    }
                }
            } catch (e: Exception) {
                // Exceptions from either the list request or the probe end up here, so the word
                // timeout in the message may also cover connect or URL errors.
                DiagnosticTest(
                    name = "语音包详情API",
                    success = false,
                    message = "详情API超时: ${e.message}",
                    responseTime = -1L
                )
            }
        }
}
