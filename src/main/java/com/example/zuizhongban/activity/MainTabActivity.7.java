package com.example.zuizhongban.activity;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.AppActivityManager;
import com.example.zuizhongban.voice.AudioFocusHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hosts the floating-window, recording-save and broadcast plumbing shown here. Voice selection,
 * the recorded file and moderation state live in public fields so other code can set them before a
 * save.
 */
public class MainTabActivity extends AppCompatActivity {
    // 悬浮窗创建防抖标志
    private boolean isCreatingFloatingWindow = false;
    /**
     * Used only to cancel the pending double-back-to-exit reset runnable in onDestroy.
     */
    private Handler exitHandler = new Handler();
    // 广播接收器
    private BroadcastReceiver audioSetupReceiver;

    /**
     * When null, saveToHistoryRecord falls back to the "current_voice_type" preference for the
     * history entry's voice type.
     */
    public MainBean mSelectBean;// 当前选中的变声包

    // 当前录音文件
    public File successFile;

    // 变声包音频处理
    public AudioFocusHandler audioFocusHandler;

    // 音频是否已通过审核
    public boolean isAudioModerationPassed = false;

    /**
     * 尝试打开应用
     * @param packageName 包名
     * @param appName 应用名称
     * @return 是否成功打开
     */
    public boolean tryOpenApp(String packageName, String appName) {
        // Returns true only after startActivity succeeds. It returns false when the package is
        // missing, has no launch intent, or anything throws.
        try {
            Log.d("AppLaunch", "正在尝试打开应用: " + packageName);
            
            PackageManager packageManager = getPackageManager();
            try {
                // Checked first so a missing package is logged as "not installed", separately from
                // an installed package with no launcher entry.
                packageManager.getPackageInfo(packageName, 0);
                Log.d("AppLaunch", packageName + " 已安装");
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("AppLaunch", packageName + " 未安装");
                return false;
            }

            // 尝试获取启动Intent
            android.content.Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                Log.d("AppLaunch", "获取到启动Intent: " + launchIntent.toString());
                
                // setFlags replaces the flags on the returned launch intent, leaving only
                // NEW_TASK, so the target app opens in its own task.
                launchIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                Log.d("AppLaunch", "启动" + appName + "成功");

                // 提示用户操作
                Toast.makeText(this, "请在" + appName + "中按住说话发送语音",
                        Toast.LENGTH_LONG).show();
                return true;
            } else {
                Log.d("AppLaunch", packageName + " 的启动Intent为null");
            }

        } catch (Exception e) {
            Log.e("AppLaunch", packageName + " 打开失败", e);
        }

        return false;
    }

    /**
     * 保存录音文件到公共存储空间
     */
    private void saveRecordingToPublicStorage() {
        // The order of checks matters. Moderation comes first, so nothing is written unless it
        // passes. The legacy permission check comes next, and the file check comes last.
        try {
            // 检查音频审核状态
            if (!com.example.zuizhongban.util.AudioModerationChecker.checkModerationStatus(
                    this.isAudioModerationPassed, this, false)) {
                Log.w("SaveRecording", "❌ 音频未通过审核，终止保存操作");
                Toast.makeText(this, "音频正在审核中或未通过审核，暂时无法保存", Toast.LENGTH_LONG).show();
                return;
            }
            
            // 检查存储权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below Android 10, writing to public Downloads needs WRITE_EXTERNAL_STORAGE. This
                // call only requests it (request code 1001) and returns without saving.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                    return;
                }
            }
            
            // 检查录音文件是否存在
            if (successFile == null || !successFile.exists()) {
                Toast.makeText(this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 保存的是审核通过的音频文件
            Log.i("SaveRecording", "✅ 开始保存审核通过的录音文件: " + successFile.getName());
            
            // 生成文件名
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault());
            String timestamp = sdf.format(new java.util.Date());
            String fileName = "变声录音_" + timestamp + ".m4a";
            
            // Android 10 is API 29, where MediaStore.Downloads becomes available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                saveToDownloadsWithMediaStore(successFile, fileName);
            } else {
                // Android 9 及以下使用传统方式
                saveToDownloadsLegacy(successFile, fileName);
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "保存录音文件失败", e);
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 使用 MediaStore 保存到 Downloads 目录
     */
    private void saveToDownloadsWithMediaStore(File sourceFile, String fileName) {
        // Any failure here, including a null insert URI, falls back to saveToDownloadsLegacy with
        // the same name. So the user sees one of the two outcomes.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "audio/mp4");
            // Files land in Download/VoiceChanger, the same folder the legacy path uses.
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VoiceChanger");
            
            ContentResolver resolver = getContentResolver();
            // insert returns null if the provider cannot create the row. That case is turned into
            // an IOException below so it reaches the fallback.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            
            if (uri != null) {
                // 复制文件内容
                FileInputStream inputStream = new FileInputStream(sourceFile);
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
                FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                
                inputStream.close();
                outputStream.close();
                pfd.close();
                
                Log.d("FloatingWindow", "录音文件保存成功到Downloads: " + fileName);
                Toast.makeText(this, "录音已保存到Downloads/VoiceChanger/" + fileName, Toast.LENGTH_LONG).show();
                
                // 保存历史记录
                saveToHistoryRecord(sourceFile.getAbsolutePath(), fileName);
            } else {
                throw new IOException("无法创建文件URI");
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "MediaStore保存失败", e);
            // 回退到传统方法
            saveToDownloadsLegacy(sourceFile, fileName);
        }
    }
    
    /**
     * 传统方法保存 (Android 9 及以下)
     */
    private void saveToDownloadsLegacy(File sourceFile, String fileName) {
        try {
            // Target is the public Downloads directory plus "VoiceChanger". The folder is created
            // on first use.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File appDir = new File(downloadsDir, "VoiceChanger");
            
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            
            File destFile = new File(appDir, fileName);
            
            // 复制文件
            FileInputStream inputStream = new FileInputStream(sourceFile);
            FileOutputStream outputStream = new FileOutputStream(destFile);
            
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            
            inputStream.close();
            outputStream.close();
            
            // 通知媒体扫描器
            android.content.Intent mediaScanIntent = new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(android.net.Uri.fromFile(destFile));
            sendBroadcast(mediaScanIntent);
            
            Log.d("FloatingWindow", "录音文件保存成功: " + destFile.getAbsolutePath());
            Toast.makeText(this, "录音已保存到: " + destFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            
            // 保存历史记录
            saveToHistoryRecord(destFile.getAbsolutePath(), fileName);
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "传统方法保存失败", e);
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        // Only Wi-Fi or cellular transport counts as available. Any other transport, such as
        // Ethernet, or no active network returns false.
        android.net.ConnectivityManager cm = 
            (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            android.net.Network network = cm.getActiveNetwork();
            if (network != null) {
                android.net.NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                return capabilities != null && 
                       (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR));
            }
        }
        return false;
    }

    /**
     * 保存录音文件到历史记录
     */
    private void saveToHistoryRecord(String filePath, String fileName) {
        // Does nothing if the file at filePath no longer exists. Voice type precedence is
        // mSelectBean's name, then the saved preference, then "原音". A lookup failure keeps the
        // value already set.
        try {
            android.util.Log.d("MainTabActivity", "开始保存历史记录: " + fileName);
            
            // 获取变声类型
            String voiceType = "原音";
            java.io.File audioFile = new java.io.File(filePath);
            
            if (!audioFile.exists()) {
                android.util.Log.e("MainTabActivity", "文件不存在: " + filePath);
                return;
            }
            
            try {
                if (mSelectBean != null) {
                    voiceType = mSelectBean.getName();
                } else {
                    // 从SharedPreferences获取最后选择的变声包
                    android.content.SharedPreferences prefs = getSharedPreferences("voice_settings", Context.MODE_PRIVATE);
                    voiceType = prefs.getString("current_voice_type", "原音");
                }
            } catch (Exception e) {
                android.util.Log.e("MainTabActivity", "获取变声类型失败: " + e.getMessage());
            }
            
            // 创建历史记录对象
            long currentTime = System.currentTimeMillis();
            
            com.example.zuizhongban.bean.VoiceHistoryBean history = 
                new com.example.zuizhongban.bean.VoiceHistoryBean(fileName, filePath, voiceType, currentTime);
            
            // 设置文件信息
            history.setFileSize(audioFile.length());
            // Duration is not measured here and is stored as 0. Size comes from the file length at
            // save time.
            history.setDuration(0);
            
            // 使用VoiceHistoryManager保存
            com.example.zuizhongban.util.VoiceHistoryManager historyManager = 
                new com.example.zuizhongban.util.VoiceHistoryManager(this);
            historyManager.addHistory(history);
            
            android.util.Log.d("MainTabActivity", "历史记录保存成功: " + fileName + ", 类型: " + voiceType);
            
        } catch (Exception e) {
            android.util.Log.e("MainTabActivity", "保存历史记录失败: " + e.getMessage(), e);
        }
    }

    /**
     * Cleanup order: leave the activity manager, cancel the pending exit reset, close the floating
     * window, unregister the receiver, then EventBus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 从Activity管理器中移除当前Activity
        AppActivityManager.getInstance().removeActivity(this);
        android.util.Log.d("MainTabActivity", "[onDestroy] MainTabActivity 已从Activity管理器移除");
        
        // 清理双击退出Handler
        if (exitHandler != null) {
            exitHandler.removeCallbacks(resetWaitingStateRunnable);
            android.util.Log.d("DoubleClickExit", "[onDestroy] exitHandler已清理");
        }
        
        // 关闭悬浮窗
        closeFloatingWindow();
        
        // 取消注册广播接收器
        if (audioSetupReceiver != null) {
            // unregisterReceiver throws if the receiver is not currently registered. The exception
            // is only logged so the remaining cleanup still runs.
            try {
                unregisterReceiver(audioSetupReceiver);
                Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注销");
            } catch (Exception e) {
                Log.e("AudioSetupReceiver", "注销广播接收器失败", e);
            }
        }
        
        // 注销EventBus
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
    
    /**
     * Clearing the debounce flag here lets the delayed check in onResume create the floating
     * window again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Activity暂停时，重置创建标志，允许恢复时重新创建
        isCreatingFloatingWindow = false;
        Log.d("FloatingWindow", "Activity暂停，重置悬浮窗创建标志");
    }

    /**
     * Each resume re-registers a fresh receiver. It also schedules the floating-window check at
     * 1200 ms and, if "fi" is true, the sign-in/VIP dialog at 2000 ms. The window check therefore
     * runs about 0.8 s before the dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("FloatingWindow", "Activity恢复");
        
        // 重新注册广播接收器
        if (audioSetupReceiver == null) {
            Log.d("AudioSetupReceiver", "Activity恢复时发现广播接收器为null，重新初始化");
            initAudioSetupReceiver();
        } else {
            Log.d("AudioSetupReceiver", "Activity恢复时广播接收器已存在，检查注册状态");
            // 先确保接收器已注销，然后重新注册
            try {
                // initAudioSetupReceiver creates a new receiver object, so the old one is
                // unregistered first. Otherwise it would stay registered alongside the new one.
                // Failure just means it was already unregistered.
                unregisterReceiver(audioSetupReceiver);
                Log.d("AudioSetupReceiver", "先注销旧的广播接收器");
            } catch (Exception e) {
                Log.d("AudioSetupReceiver", "注销旧接收器失败（可能已注销）: " + e.getMessage());
            }
            initAudioSetupReceiver();
        }
        
        // 清理可能的语音包音频状态缓存
        clearVoicePackageAudioState();
        
        // 延迟检查悬浮窗状态（避免与创建时冲突）
        new Handler().postDelayed(() -> {
            Log.d("FloatingWindow", "Activity恢复后检查悬浮窗状态");
            checkAndRestoreFloatingWindow();
        }, 1200); // 延迟1.2秒
        // 检查是否需要显示签到奖励弹窗
        boolean userAgreementAccepted = (boolean) com.example.zuizhongban.util.SharePreferenceUtils.get(this, "fi", false);
        android.util.Log.d("SignInVip", "[签到弹窗] onResume: userAgreementAccepted=" + userAgreementAccepted + ", mUserData=" + (com.example.zuizhongban.MyApplication.mUserData != null ? com.example.zuizhongban.MyApplication.mUserData.id : "null"));
        if (userAgreementAccepted) {
            new android.os.Handler().postDelayed(() -> {
                android.util.Log.d("SignInVip", "[签到弹窗] onResume 延迟2秒后触发, mUserData=" + (com.example.zuizhongban.MyApplication.mUserData != null ? com.example.zuizhongban.MyApplication.mUserData.id : "null"));
                try {
                    checkAndShowSignInThenVipDialog();
                } catch (Exception e) {
                    android.util.Log.e("VipDialog", "onResume中显示VIP弹窗失败", e);
                }
            }, 2000);
        }
    }
    
    /**
     * 初始化悬浮窗音频设置广播接收器
     */
    private void initAudioSetupReceiver() {
        // Always replaces audioSetupReceiver with a new instance. If registration fails the field
        // is reset to null, so the next onResume takes the null branch and retries.
        Log.d("AudioSetupReceiver", "=== 开始初始化悬浮窗音频设置广播接收器 ===");
        
        audioSetupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    Log.d("AudioSetupReceiver", "=== 收到广播 ===");
                    Log.d("AudioSetupReceiver", "广播Action: " + action);
                    Log.d("AudioSetupReceiver", "接收器实例: " + this.hashCode());
                    
                    // 处理悬浮窗音频设置广播
                    if ("com.example.zuizhongban.SET_AUDIO_FOR_SEND".equals(action)) {
                        String filePath = intent.getStringExtra("file_path");
                        Log.d("AudioSetupReceiver", "收到悬浮窗音频设置广播: " + filePath);
                        Log.d("AudioSetupReceiver", "audioFocusHandler状态: " + (audioFocusHandler != null ? "存在" : "null"));
                        
                        // A broadcast without "file_path", or one arriving before
                        // audioFocusHandler exists, is dropped with a warning and not queued.
                        if (filePath != null && audioFocusHandler != null) {
                            audioFocusHandler.setRecordFileOneTime(filePath);
                            Log.d("AudioSetupReceiver", "已设置悬浮窗音频到主AudioFocusHandler，等待音频焦点时播放");
                        } else {
                            Log.w("AudioSetupReceiver", "设置广播参数无效: filePath=" + filePath + ", audioFocusHandler=" + (audioFocusHandler != null));
                        }
                    } else {
                        Log.w("AudioSetupReceiver", "收到未知广播Action: " + action);
                    }
                } catch (Exception e) {
                    Log.e("AudioSetupReceiver", "处理悬浮窗广播失败", e);
                }
            }
        };
        
        // 注册接收器
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("com.example.zuizhongban.SET_AUDIO_FOR_SEND");
            
            Log.d("AudioSetupReceiver", "准备注册广播接收器，接收器实例: " + audioSetupReceiver.hashCode());
            Log.d("AudioSetupReceiver", "Android版本: " + android.os.Build.VERSION.SDK_INT);
            
            // Android 13+ 需要指定导出标志
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(audioSetupReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
                Log.d("AudioSetupReceiver", "使用RECEIVER_NOT_EXPORTED方式注册");
            } else {
                registerReceiver(audioSetupReceiver, filter);
                Log.d("AudioSetupReceiver", "使用普通方式注册");
            }
            Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注册成功");
        } catch (Exception e) {
            Log.e("AudioSetupReceiver", "注册广播接收器失败", e);
            audioSetupReceiver = null;
        }
    }
    
    /**
     * 清理语音包音频状态缓存，确保应用隔离
     */
    private void clearVoicePackageAudioState() {
        // Runs on every resume. Static temporary AudioFocusHandler instances are cleared, while
        // the main instance keeps its recorded file and only has setNotMe(false) applied.
        try {
            Log.d("VoicePackageCleanup", "=== Activity恢复时清理语音包音频状态 ===");
            
            // 清理可能残留的临时实例（避免静音）
            com.example.zuizhongban.voice.AudioFocusHandler.clearAllTemporaryInstances();
            
            // 重置主实例状态，保留其音频文件
            if (audioFocusHandler != null) {
                audioFocusHandler.setNotMe(false);
                
                Log.d("VoicePackageCleanup", "保留主实例音频文件状态，避免影响悬浮窗录音");
                Log.d("VoicePackageCleanup", "当前活跃AudioFocusHandler实例数: " + com.example.zuizhongban.voice.AudioFocusHandler.getActiveInstanceCount());
            }
            
            Log.d("VoicePackageCleanup", "=== 语音包状态清理完成，应用已隔离 ===");
            
        } catch (Exception e) {
            Log.e("VoicePackageCleanup", "清理语音包音频状态失败", e);
        }
    }
    
    /**
     * 检查并恢复悬浮窗状态
     */
    private void checkAndRestoreFloatingWindow() {
        // A floating window is recreated only when a user is logged in, overlay permission is
        // granted, and isFloatingWindowReallyShowing reports none. Any exception is logged and
        // swallowed.
        try {
            // 检查用户登录状态
            if (com.example.zuizhongban.MyApplication.mUserData == null) {
                Log.d("FloatingWindow", "Activity恢复时用户未登录，不创建悬浮窗");
                return;
            }
            
            // 检查悬浮窗权限
            if (!Settings.canDrawOverlays(this)) {
                Log.d("FloatingWindow", "Activity恢复时没有悬浮窗权限");
                return;
            }
            
            // 检查悬浮窗是否存在
            boolean shouldCreateFloatingWindow = !isFloatingWindowReallyShowing();
            
            if (shouldCreateFloatingWindow) {
                Log.d("FloatingWindow", "Activity恢复时发现悬浮窗不存在，尝试重新创建");
                tryInitializeFloatingWindow();
            } else {
                Log.d("FloatingWindow", "Activity恢复时悬浮窗已存在，无需重新创建");
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "检查和恢复悬浮窗失败: " + e.getMessage(), e);
        }
    }
}
