package com.example.zuizhongban.api;

import com.example.zuizhongban.model.AudioRecordRequest;
import com.example.zuizhongban.model.AudioRecordResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 音频审核API接口
 */
public interface AudioAuditApiService {
    
    /**
     * 创建音频审核记录
     * @param request 音频记录请求
     * @return 音频记录响应
     */
    @POST("api/audio-record")
    Call<AudioRecordResponse> createAudioRecord(@Body AudioRecordRequest request);
    
    /**
     * 更新音频审核记录
     * @param id 记录ID
     * @param request 更新请求
     * @return 音频记录响应
     */
    @PUT("api/audio-record/{id}")
    Call<AudioRecordResponse> updateAudioRecord(@Path("id") int id, @Body AudioRecordRequest request);
}
