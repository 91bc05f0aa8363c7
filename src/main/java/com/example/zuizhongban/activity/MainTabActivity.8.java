package com.example.zuizhongban.activity;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.example.zuizhongban.MainFragment;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.util.OSSUploadManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VoiceModerationManager;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.util.List;

/**
 * Hosts the tab fragments and drives the recording pipeline: the OSS upload, then the backend
 * record and content moderation, then playback gating. It also refreshes the cached user's VIP
 * state.
 */
public class MainTabActivity extends AppCompatActivity {
    private List<Fragment> mFragments;
    
    private AudioAuditBackendManager auditBackendManager;

    // 悬浮窗相关变量
    private View floatingView;
    private boolean isFloatingWindowShowing = false;

    // 悬浮窗状态管理
    private long lastFloatingWindowCreateTime = 0;
    /**
     * Public so other code can see that a permission request is in progress.
     */
    public boolean isRequestingPermission = false; // 防止重复权限请求


    /**
     * -1 means no backend record exists yet. The id is set only when createAudioRecord succeeds.
     */
    private int currentAudioRecordId = -1; // 当前音频记录ID
    
    // 音频审核状态跟踪
    public boolean isAudioModerationPassed = false; // 音频是否已通过审核
    /**
     * Set when playback is asked for before moderation passes. It is consumed once by the
     * moderation-passed callback.
     */
    private boolean shouldPlayAfterModeration = false; // 审核通过后是否应该播放
    
    /**
     * 检查悬浮窗是否真实显示
     */
    private boolean isFloatingWindowReallyShowing() {
        try {
            if (!isFloatingWindowShowing || floatingView == null) {
                return false;
            }
            
            // 如果悬浮窗在2秒内创建，认为是有效的
            long currentTime = System.currentTimeMillis();
            // For 2000 ms after creation the window counts as showing without checking attachment,
            // because a view that was just added may not be attached yet. After that, attachment
            // is the only test.
            if (currentTime - lastFloatingWindowCreateTime < 2000) {
                Log.d("FloatingWindow", "悬浮窗在2秒内创建，认为有效");
                return true;
            }
            
            // 检查悬浮窗视图是否已附加到窗口
            boolean isAttached = floatingView.isAttachedToWindow();
            Log.d("FloatingWindow", "悬浮窗视图附加状态: " + isAttached);
            
            return isAttached;
        } catch (Exception e) {
            Log.e("FloatingWindow", "检查悬浮窗真实状态失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 安全启动音频服务
     */
    private void startSoundServiceSafely() {
        try {
            // 检查录音权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
                // Returns silently without starting anything, so the caller has to call this again
                // once RECORD_AUDIO is granted.
                Log.w("MainTabActivity", "缺少录音权限，暂不启动音频服务");
                return;
            }
            
            // 使用ApplicationContext启动
            Context appContext = getApplicationContext();
            // The Intent is built with the activity but started through the application context.
            // The Intent only names the component, so either context reaches the same service.
            Intent serviceIntent = new Intent(MainTabActivity.this, SoundService.class);
            
            // Android 8.0+ 使用前台服务
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // A service started this way must call startForeground soon after it starts, or
                // the system stops it.
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }
            Log.d("MainTabActivity", "音频服务启动成功");
            
        } catch (SecurityException e) {
            Log.e("MainTabActivity", "启动音频服务失败，缺少必要权限: " + e.getMessage());
        } catch (Exception e) {
            Log.e("MainTabActivity", "启动音频服务时发生错误: " + e.getMessage());
        }
    }
    
    /**
     * 处理悬浮窗权限申请
     */
    private void handleFloatingWindowPermissionRequest() {
        Intent intent = getIntent();
        
        // 检查Intent中的权限申请标志
        Log.d("MainTabActivity", "检查Intent中的权限申请标志");
        // Acts only when the flag is set. Only the "record" type leads to a permission request;
        // any other type just has its extras cleared.
        if (intent != null && intent.getBooleanExtra("request_permission", false)) {
            String permissionType = intent.getStringExtra("permission_type");
            Log.d("MainTabActivity", "收到悬浮窗权限申请请求，权限类型: " + permissionType);

            if ("record".equals(permissionType)) {
                // 检查录音权限状态
                boolean hasRecordPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                Log.d("MainTabActivity", "当前录音权限状态: " + (hasRecordPermission ? "已授予" : "未授予"));

                if (!hasRecordPermission) {
                    Log.d("MainTabActivity", "录音权限未授予，开始权限申请流程");

                    // 延迟一点再请求权限
                    new android.os.Handler().postDelayed(() -> {
                        if (!isRequestingPermission) {
                            Log.d("MainTabActivity", "调用requestPermission()方法");
                            requestPermission();
                        } else {
                            Log.d("MainTabActivity", "权限申请正在进行中，跳过重复请求");
                        }
                    }, 500); // 延迟500ms
                } else {
                    Log.d("MainTabActivity", "录音权限已存在，无需申请");
                    // 权限已存在，直接显示成功消息
                    android.widget.Toast.makeText(this, "录音权限已授予，可以在悬浮窗中使用录音功能了", android.widget.Toast.LENGTH_SHORT).show();
                }
            }

            // 清除intent中的权限申请标志
            Log.d("MainTabActivity", "清除Intent中的权限申请标志");
            // Clearing the extras on the activity's own Intent stops a later call from handling
            // the same request again.
            intent.removeExtra("request_permission");
            intent.removeExtra("permission_type");
        } else {
            Log.d("MainTabActivity", "Intent中没有权限申请请求");
        }
    }

    /**
     * 上传音频文件到OSS
     */
    private void uploadAudioToOSS(File audioFile, String audioType) {
        if (audioFile == null || !audioFile.exists()) {
            Log.w("🌐OSS", "❌ 音频文件不存在，跳过OSS上传");
            return;
        }

        // Any type other than "original" is labelled as processed here. The success branch,
        // however, updates the backend only for exactly "processed".
        String typeDesc = "original".equals(audioType) ? "原始录音" : "变声处理后";
        Log.i("🌐OSS", "🚀 开始上传" + typeDesc + "音频文件到OSS");
        Log.i("🌐OSS", "📁 文件名: " + audioFile.getName());
        // Integer division truncates, so 1500 bytes logs as 1 KB.
        Log.i("🌐OSS", "📏 文件大小: " + (audioFile.length() / 1024) + " KB");
        Log.i("🌐OSS", "🎵 音频类型: " + typeDesc);

        OSSUploadManager.getInstance(this).uploadAudioFile(audioFile, audioType, new OSSUploadManager.UploadCallback() {
            @Override
            public void onSuccess(String uploadedUrl) {
                Log.i("🌐OSS", "✅ " + typeDesc + "音频文件上传成功！");
                Log.i("🌐OSS", "🔗 公网访问URL: " + uploadedUrl);

                // 保存URL到本地记录
                saveAudioUrlToDatabase(uploadedUrl, audioFile.getName(), audioType);
                
                // 根据音频类型处理后续逻辑
                if ("original".equals(audioType)) {
                    // 原始录音：创建音频记录并进行内容审核
                    createAudioRecordInBackend(uploadedUrl);
                    // Record creation and moderation are started one after the other without
                    // waiting. The record id reaches VoiceModerationManager only when creation
                    // succeeds.
                    performAudioModerationAndRecognition(audioFile, uploadedUrl);
                } else if ("processed".equals(audioType)) {
                    // 变声后音频：更新已创建的记录
                    updateProcessedAudioInBackend(uploadedUrl);
                }
            }

            // The failure path shows its Toast through runOnUiThread, so the callback thread is
            // not assumed to be the main thread.
            @Override
            public void onFailure(String errorMessage) {
                Log.e("🌐OSS", "❌ " + typeDesc + "音频文件上传失败: " + errorMessage);

                // 在UI线程显示错误提示
                runOnUiThread(() -> {
                    Toast.makeText(MainTabActivity.this,
                        typeDesc + "音频上传失败: " + errorMessage,
                        Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onProgress(int progress) {
                Log.d("🌐OSS", "📊 " + typeDesc + "上传进度: " + progress + "%");
            }
        });
    }

    /**
     * 保存音频URL到本地记录
     */
    private void saveAudioUrlToDatabase(String audioUrl, String fileName, String audioType) {
        try {
            String typeDesc = "original".equals(audioType) ? "原始录音" : "变声处理后";
            Log.i("🌐OSS", "💾 保存" + typeDesc + "音频URL到本地记录");
            Log.i("🌐OSS", "🔗 URL: " + audioUrl);
            Log.i("🌐OSS", "📁 文件名: " + fileName);
            Log.i("🌐OSS", "🎵 音频类型: " + typeDesc);

            // 根据音频类型保存到不同的SharedPreferences key
            if ("original".equals(audioType)) {
                // 保存原始录音URL
                SharePreferenceUtils.put(this, "last_original_audio_url", audioUrl);
                SharePreferenceUtils.put(this, "last_original_audio_name", fileName);
                // Times are stored as epoch milliseconds. getAudioUploadInfo casts them back to
                // Long, so they must stay long values.
                SharePreferenceUtils.put(this, "last_original_upload_time", System.currentTimeMillis());
            } else {
                // 保存变声处理后URL
                SharePreferenceUtils.put(this, "last_processed_audio_url", audioUrl);
                SharePreferenceUtils.put(this, "last_processed_audio_name", fileName);
                SharePreferenceUtils.put(this, "last_processed_upload_time", System.currentTimeMillis());
            }

            // 同时保存到通用的"最后上传"记录
            SharePreferenceUtils.put(this, "last_uploaded_audio_url", audioUrl);
            SharePreferenceUtils.put(this, "last_uploaded_audio_name", fileName);
            SharePreferenceUtils.put(this, "last_upload_time", System.currentTimeMillis());

            Log.i("🌐OSS", "✅ " + typeDesc + "音频URL已保存到本地记录");

        } catch (Exception e) {
            Log.e("🌐OSS", "❌ 保存音频URL失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取上次上传的原始录音URL
     */
    public String getLastOriginalAudioUrl() {
        // Null when no original upload has been saved.
        return (String) SharePreferenceUtils.get(this, "last_original_audio_url", null);
    }

    /**
     * 获取上次上传的变声后音频URL
     */
    public String getLastProcessedAudioUrl() {
        return (String) SharePreferenceUtils.get(this, "last_processed_audio_url", null);
    }

    /**
     * 获取音频上传记录信息
     */
    public String getAudioUploadInfo() {
        StringBuilder info = new StringBuilder();

        // 获取原始录音信息
        String originalUrl = getLastOriginalAudioUrl();
        String processedUrl = getLastProcessedAudioUrl();

        if (originalUrl != null) {
            String originalName = (String) SharePreferenceUtils.get(this, "last_original_audio_name", "未知");
            // A missing time defaults to 0 and formats as the epoch instant.
            long originalTime = (Long) SharePreferenceUtils.get(this, "last_original_upload_time", 0L);
            info.append("📁 原始录音: ").append(originalName).append("\n");
            info.append("🔗 URL: ").append(originalUrl).append("\n");
            info.append("⏰ 上传时间: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date(originalTime))).append("\n\n");
        }

        if (processedUrl != null) {
            String processedName = (String) SharePreferenceUtils.get(this, "last_processed_audio_name", "未知");
            long processedTime = (Long) SharePreferenceUtils.get(this, "last_processed_upload_time", 0L);
            info.append("🎵 变声后音频: ").append(processedName).append("\n");
            info.append("🔗 URL: ").append(processedUrl).append("\n");
            info.append("⏰ 上传时间: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date(processedTime))).append("\n");
        }

        // Empty only when neither URL is stored.
        if (info.length() == 0) {
            info.append("暂无音频上传记录");
        }

        return info.toString();
    }

    /**
     * 重置审核状态
     */
    private void resetModerationState() {
        // Both flags go false together, so a stale pending play cannot fire for a new recording.
        isAudioModerationPassed = false;
        shouldPlayAfterModeration = false;
        Log.d("🛡️ModerationState", "🔄 已重置审核状态：isAudioModerationPassed=false, shouldPlayAfterModeration=false");
    }
    
    /**
     * 执行音频内容审核
     */
    private void performAudioModerationAndRecognition(File audioFile, String audioUrl) {
        Log.i("🛡️MainTabActivity", "🚀 开始对原始录音进行内容审核");
        Log.i("🛡️MainTabActivity", "📁 文件: " + audioFile.getName());
        Log.i("🛡️MainTabActivity", "🔗 URL: " + audioUrl);
        
        VoiceModerationManager.getInstance(this).moderateAudio(audioUrl, new VoiceModerationManager.ModerationCallback() {
            @Override
            public void onModerationPassed(String result) {
                Log.i("🛡️MainTabActivity", "✅ 音频审核通过，开始语音识别");
                
                // 标记审核通过状态
                isAudioModerationPassed = true;
                Log.i("🛡️MainTabActivity", "🔓 已标记音频审核通过，允许播放");
                
                // 延迟1秒后检查是否需要播放（如果在此期间用户点击了播放按钮）
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Cleared before playMedia so a pending request plays only once.
                    if (shouldPlayAfterModeration) {
                        Log.i("🛡️MainTabActivity", "🎵 检测到待播放请求，现在执行播放");
                        shouldPlayAfterModeration = false;
                        playMedia();
                    }
                }, 1000);
            }
            
            @Override
            public void onModerationFailed(String result, String reason) {
                Log.w("🛡️MainTabActivity", "❌ 音频审核不通过: " + reason);
                // 在UI线程显示错误提示
                runOnUiThread(() -> {
                    Toast.makeText(MainTabActivity.this, "音频内容不符合规范", Toast.LENGTH_LONG).show();
                });
            }
            
            @Override
            public void onModerationError(String result, String error) {
                Log.e("🛡️MainTabActivity", "❌ 音频审核出错: " + error);
                // 在UI线程显示错误提示
                runOnUiThread(() -> {
                    Toast.makeText(MainTabActivity.this, "音频审核服务暂时不可用，无法进行文字识别", Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * 在后台创建音频记录
     */
    private void createAudioRecordInBackend(String originalAudioUrl) {
        if (auditBackendManager != null) {
            auditBackendManager.createAudioRecord(originalAudioUrl, new AudioAuditBackendManager.AudioRecordCallback() {
                @Override
                public void onSuccess(int recordId) {
                    // Kept here for updateProcessedAudioInBackend and also handed to moderation.
                    currentAudioRecordId = recordId;
                    Log.i("AudioAuditBackend", "音频记录创建成功，ID: " + recordId);
                    
                    // 将 recordId 传递给 VoiceModerationManager
                    VoiceModerationManager.getInstance(MainTabActivity.this).setCurrentAudioRecordId(recordId);
                }
                
                @Override
                public void onError(String error) {
                    Log.e("AudioAuditBackend", "创建音频记录失败: " + error);
                }
            });
        }
    }
    
    /**
     * 在后台更新变声后音频路径
     */
    private void updateProcessedAudioInBackend(String processedAudioUrl) {
        // An id of -1 or less means the record was never created, or its creation hasn't succeeded
        // yet. In that case the processed URL is logged and dropped, not queued.
        if (auditBackendManager != null && currentAudioRecordId > 0) {
            auditBackendManager.updateProcessedAudio(currentAudioRecordId, processedAudioUrl);
        } else {
            Log.w("AudioAuditBackend", "无法更新变声音频：recordId=" + currentAudioRecordId);
        }
    }
    
    /**
     * 刷新用户VIP状态
     */
    private void refreshUserVipStatus() {
        // An id of 0 or less is treated as not logged in; no request is made.
        if (MyApplication.mUserData == null || MyApplication.mUserData.id <= 0) {
            Log.d("VipStatus", "refreshUserVipStatus: 用户未登录，跳过刷新");
            return;
        }

        Log.d("VipStatus", "refreshUserVipStatus: 开始刷新用户VIP状态, userId=" + MyApplication.mUserData.id);

        EasyHttp.get("/getUserDetail")
                .params("id", MyApplication.mUserData.id + "")
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("VipStatus", "refreshUserVipStatus 失败: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d("VipStatus", "refreshUserVipStatus 响应: " + response);
                        try {
                            // Empty or unparseable responses return before mUserData is touched,
                            // so the cached user stays as it was.
                            if (response == null || response.isEmpty()) {
                                Log.e("VipStatus", "refreshUserVipStatus: 响应为空");
                                return;
                            }

                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            com.example.zuizhongban.bean.UserDetaiBean userDetail =
                                    gson.fromJson(response, com.example.zuizhongban.bean.UserDetaiBean.class);

                            if (userDetail == null) {
                                Log.e("VipStatus", "refreshUserVipStatus: 解析用户数据失败");
                                return;
                            }

                            // 保存之前的字段
                            String savedLoginType = (MyApplication.mUserData != null && MyApplication.mUserData.login_type != null)
                                    ? MyApplication.mUserData.login_type : null;
                            String savedOpenId = (MyApplication.mUserData != null && MyApplication.mUserData.openid != null)
                                    ? MyApplication.mUserData.openid : null;
                            String savedWechatNickname = (MyApplication.mUserData != null && MyApplication.mUserData.wechat_nickname != null)
                                    ? MyApplication.mUserData.wechat_nickname : null;

                            // 恢复保存的字段
                            if (savedLoginType != null) userDetail.login_type = savedLoginType;
                            if (savedOpenId != null) userDetail.openid = savedOpenId;
                            if (savedWechatNickname != null) userDetail.wechat_nickname = savedWechatNickname;

                            // 更新mUserData
                            int oldVipStatus = (MyApplication.mUserData != null) ? MyApplication.mUserData.vip : 0;
                            int newVipStatus = userDetail.vip;
                            Log.d("VipStatus", "VIP状态: 旧=" + oldVipStatus + ", 新=" + newVipStatus);

                            // Replaced before ensureAdminPrivileges and saveUserDataToLocal so
                            // that both act on the new object.
                            MyApplication.mUserData = userDetail;
                            
                            // 确保管理员身份更新
                            MyApplication.ensureAdminPrivileges();
                            MyApplication.saveUserDataToLocal(MainTabActivity.this);
                            
                            // 检查VIP状态是否有变化，如果有则刷新MainFragment显示
                            if (oldVipStatus != newVipStatus) {
                                Log.d("VipStatus", "VIP状态已变化，刷新MainFragment显示");
                                runOnUiThread(() -> {
                                    // The refresh happens only when the first fragment is a
                                    // MainFragment; otherwise nothing is redrawn.
                                    if (mFragments != null && !mFragments.isEmpty()) {
                                        Fragment firstFragment = mFragments.get(0);
                                        if (firstFragment instanceof MainFragment) {
                                            MainFragment mainFragment = (MainFragment) firstFragment;
                                            mainFragment.refreshTrialCountDisplay();
                                        }
                                    }
                                });
                            }
                            Log.d("VipStatus", "refreshUserVipStatus 完成: vip=" + userDetail.vip + ", vip_date=" + userDetail.vip_date);
                        } catch (Exception e) {
                            Log.e("VipStatus", "refreshUserVipStatus 解析失败: " + e.getMessage());
                        }
                    }
                });
    }
}
