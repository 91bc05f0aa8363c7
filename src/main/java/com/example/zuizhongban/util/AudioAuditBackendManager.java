/*
 * Sends audio record create and update requests to the audio audit backend through a Retrofit
 * service that is built once per process. getInstance lazily builds the single manager, and its
 * constructor wires an OkHttp client with body logging and 30-second timeouts to a Gson-converting
 * Retrofit instance. createAudioRecord posts a new record and hands the server-assigned ID to the
 * caller's callback. updateProcessedAudio and updateAuditResult later send partial updates for
 * that ID and only log the outcome. Every call is enqueued, so each method returns before the
 * server answers.
 */
package com.example.zuizhongban.util;

import android.util.Log;

import com.example.zuizhongban.Constants;
import com.example.zuizhongban.api.AudioAuditApiService;
import com.example.zuizhongban.model.AudioRecordRequest;
import com.example.zuizhongban.model.AudioRecordResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 专用于音频审核系统的后端管理器
 */
public class AudioAuditBackendManager {
    private static final String TAG = "🔗AudioAuditBackend";
    // 后端服务地址
    private static final String BASE_URL = "http://203.0.113.10:3001/";
    
    private static AudioAuditBackendManager instance;
    private AudioAuditApiService apiService;
    
    private AudioAuditBackendManager() {
        initRetrofit();
    }
    
    /**
     * Synchronized on the class so that two threads calling this at first use cannot both
     * construct a manager and build two Retrofit clients.
     */
    public static synchronized AudioAuditBackendManager getInstance() {
        if (instance == null) {
            instance = new AudioAuditBackendManager();
        }
        return instance;
    }
    
    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so whatever Constants.host
     * returns for BASE_URL must keep the trailing slash.
     */
    private void initRetrofit() {
        // 创建HTTP日志拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
            Log.d(TAG, "HTTP: " + message);
        });
        // BODY level writes the full request and response bodies to Log.d, including the URLs and
        // audit reasons that are sent.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        
        // 创建OkHttp客户端
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        
        // 创建Retrofit实例
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.host(BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        
        apiService = retrofit.create(AudioAuditApiService.class);
    }
    
    /**
     * 创建音频记录
     * @param originalUrl 原始音频URL
     * @param callback 回调接口
     */
    public void createAudioRecord(String originalUrl, AudioRecordCallback callback) {
        Log.i(TAG, "🚀 创建音频记录，原始URL: " + originalUrl);
        
        // processedUrl and auditReason stay null, and default Gson leaves null fields out of the
        // JSON, so the server receives only the original URL and the in-review status.
        AudioRecordRequest request = new AudioRecordRequest(originalUrl);
        Call<AudioRecordResponse> call = apiService.createAudioRecord(request);
        
        // enqueue runs the request off the calling thread, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread.
        call.enqueue(new Callback<AudioRecordResponse>() {
            @Override
            public void onResponse(Call<AudioRecordResponse> call, Response<AudioRecordResponse> response) {
                // Three outcomes reach the callback here. A 2xx response with a body whose success
                // flag is set yields onSuccess(id). A body with the flag cleared yields onError
                // with the server's error text. A non-2xx status or an empty body yields onError
                // with the HTTP code, for example HTTP错误: 500.
                if (response.isSuccessful() && response.body() != null) {
                    AudioRecordResponse auditResponse = response.body();
                    if (auditResponse.isSuccess()) {
                        int recordId = auditResponse.getId();
                        Log.i(TAG, "✅ 音频记录创建成功，ID: " + recordId);
                        if (callback != null) {
                            callback.onSuccess(recordId);
                        }
                    } else {
                        Log.e(TAG, "❌ 音频记录创建失败: " + auditResponse.getError());
                        if (callback != null) {
                            callback.onError("创建失败: " + auditResponse.getError());
                        }
                    }
                } else {
                    Log.e(TAG, "❌ HTTP请求失败，状态码: " + response.code());
                    if (callback != null) {
                        callback.onError("HTTP错误: " + response.code());
                    }
                }
            }
            
            @Override
            public void onFailure(Call<AudioRecordResponse> call, Throwable t) {
                // Transport failures such as a 30-second timeout or no connection land here and
                // reach the callback with the exception message, which can be null.
                Log.e(TAG, "❌ 网络请求失败: " + t.getMessage(), t);
                if (callback != null) {
                    callback.onError("网络错误: " + t.getMessage());
                }
            }
        });
    }
    
    /**
     * 更新变声音频URL
     * @param recordId 记录ID
     * @param processedUrl 变声处理后的音频URL
     */
    public void updateProcessedAudio(int recordId, String processedUrl) {
        Log.i(TAG, "🔄 更新变声音频，记录ID: " + recordId + ", URL: " + processedUrl);
        
        // Only processedUrl is set, and Gson omits the null status and reason, so the update body
        // carries just the new URL.
        AudioRecordRequest request = new AudioRecordRequest();
        request.setProcessedUrl(processedUrl);
        
        Call<AudioRecordResponse> call = apiService.updateAudioRecord(recordId, request);
        // No callback is taken here: success and failure are only logged, so callers cannot learn
        // whether the URL was stored.
        call.enqueue(new Callback<AudioRecordResponse>() {
            @Override
            public void onResponse(Call<AudioRecordResponse> call, Response<AudioRecordResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AudioRecordResponse auditResponse = response.body();
                    if (auditResponse.isSuccess()) {
                        Log.i(TAG, "✅ 变声音频URL更新成功");
                    } else {
                        Log.e(TAG, "❌ 变声音频URL更新失败: " + auditResponse.getError());
                    }
                } else {
                    Log.e(TAG, "❌ 更新变声音频HTTP请求失败，状态码: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<AudioRecordResponse> call, Throwable t) {
                Log.e(TAG, "❌ 更新变声音频网络请求失败: " + t.getMessage(), t);
            }
        });
    }
    
    /**
     * 更新审核结果
     * @param recordId 记录ID
     * @param auditStatus 审核状态
     * @param auditReason 审核原因（可选）
     */
    public void updateAuditResult(int recordId, String auditStatus, String auditReason) {
        Log.i(TAG, "🛡️ 更新审核结果，记录ID: " + recordId + ", 状态: " + auditStatus + 
              (auditReason != null ? ", 原因: " + auditReason : ""));
        
        AudioRecordRequest request = new AudioRecordRequest();
        request.setAuditStatus(auditStatus);
        // A null auditReason is left out of the JSON body, matching the log line above, which also
        // omits it.
        request.setAuditReason(auditReason);
        
        Call<AudioRecordResponse> call = apiService.updateAudioRecord(recordId, request);
        call.enqueue(new Callback<AudioRecordResponse>() {
            @Override
            public void onResponse(Call<AudioRecordResponse> call, Response<AudioRecordResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AudioRecordResponse auditResponse = response.body();
                    if (auditResponse.isSuccess()) {
                        Log.i(TAG, "✅ 审核结果更新成功");
                    } else {
                        Log.e(TAG, "❌ 审核结果更新失败: " + auditResponse.getError());
                    }
                } else {
                    Log.e(TAG, "❌ 更新审核结果HTTP请求失败，状态码: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<AudioRecordResponse> call, Throwable t) {
                Log.e(TAG, "❌ 更新审核结果网络请求失败: " + t.getMessage(), t);
            }
        });
    }
    
    /**
     * 音频记录操作回调接口
     */
    public interface AudioRecordCallback {
        /**
         * Receives the server-assigned record ID, which the two update methods later take as
         * recordId.
         */
        void onSuccess(int recordId);
        void onError(String error);
    }
}
