package com.example.zuizhongban.voice

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * 声音包后端API服务接口
 */
interface VoicePackApiService {
    
    /**
     * 获取所有声音包列表
     */
    @GET("api/voice_packs")
    suspend fun getVoicePacks(): Response<VoicePackResponse>
    
    /**
     * 获取特定声音包详细信息
     */
    @GET("api/voice_pack/{packName}")
    suspend fun getVoicePackDetail(
        @Path("packName", encoded = true) packName: String
    ): Response<VoicePackDetailResponse>
    
    /**
     * 获取封面图片
     */
    @GET("image/{packName}/{filename}")
    suspend fun getPackImage(
        @Path("packName", encoded = true) packName: String,
        @Path("filename", encoded = true) filename: String
    ): Response<ResponseBody>
    
    /**
     * 流式获取音频文件
     */
    @GET("stream/{packName}/{filename}")
    @Streaming
    suspend fun streamVoiceFile(
        @Path("packName", encoded = true) packName: String,
        @Path("filename", encoded = true) filename: String
    ): Response<ResponseBody>
    
    /**
     * 下载音频文件
     */
    @GET("voice/{packName}/{filename}")
    @Streaming
    suspend fun downloadVoiceFile(
        @Path("packName", encoded = true) packName: String,
        @Path("filename", encoded = true) filename: String
    ): Response<ResponseBody>
    
    /**
     * 获取统计信息
     */
    @GET("api/stats")
    suspend fun getStats(): Response<ApiResponse<VoicePackStats>>
    
    /**
     * 搜索音频文件
     */
    @GET("api/search")
    suspend fun searchVoiceFiles(
        @Query("q") query: String,
        @Query("pack") packName: String? = null
    ): Response<ApiResponse<VoiceSearchResult>>
    
    /**
     * 健康检查
     */
    @GET("api/health")
    suspend fun healthCheck(): Response<ApiResponse<HealthStatus>>
    
}
