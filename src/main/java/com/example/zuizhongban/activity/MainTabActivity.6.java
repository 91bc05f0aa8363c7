package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.flow.RequestEvent;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * The record callbacks below share one AudioRecordManager listener slot, so whichever of the three
 * setup methods ran last decides what happens when a recording finishes.
 */
public class MainTabActivity extends AppCompatActivity {

    // 录音选中bean
    public MainBean mSelectBean;

    /**
     * Used without a null check by both record starters, so it must be assigned before either is
     * called; the directory is created on demand.
     */
    public File mAudioDir;

    /**
     * Set by every finish callback to the latest recorded file, whichever listener is installed.
     */
    public File recordFile;
    /**
     * Only the main-screen and floating-window listeners set this. It is the file the send dialog
     * checks, and the floating start clears it before recording.
     */
    public File successFile;

    /**
     * Read by showSendChoiceDialogPublic, and reset through resetModerationState whenever any
     * listener reports a new recording start.
     */
    public boolean isAudioModerationPassed = false;  // 音频是否通过审核
    /**
     * The floating start reads this so it does not request permission again while a request is
     * pending; it is not set in this file.
     */
    public boolean isRequestingPermission = false;   // 是否正在请求权限中

    private FrameLayout ll_root;

    // 音频焦点处理器
    public AudioFocusHandler audioFocusHandler;
    
    /**
     * 设置录音监听器 - 不自动变声，仅录音完成进行音频审核并上传
     */
    private void setupRecordListenerWithoutAutoVoiceChange() {
        // Installs the popup-based listener. A finished recording posts RecordEvent(3, path) and
        // does not set successFile, so the send dialog won't offer this file.
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            private PopupWindow mRecordWindow;
            private ImageView mStateIV;
            private TextView mStateTV;
            private TextView mTimerTV;

            @Override
            public void initTipView() {
                // 从XML布局文件中获取View
                View view = View.inflate(MainTabActivity.this, R.layout.popup_audio_wi_vo, null);
                mStateIV = (ImageView) view.findViewById(R.id.rc_audio_state_image);
                mStateTV = (TextView) view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = (TextView) view.findViewById(R.id.rc_audio_timer);
                // The popup covers the whole screen but is made non-touchable, so touches still
                // reach the window underneath while the hint is shown.
                mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRecordWindow.showAtLocation(ll_root, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);

            }

            @Override
            public void setTimeoutTipView(int counter) {
                // Every hint update checks for the popup, so callbacks that arrive before
                // initTipView or after destroyTipView do nothing.
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    // The counter is shown as a bare number with no unit or padding.
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                if (mRecordWindow != null) {
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                // Dismissing and clearing the views makes the null guards in the other callbacks
                // skip any late updates.
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
            }

            @Override
            public void onStartRecord() {
                Log.d("🎵MainTabActivity", "录音开始，重置审核状态");
                // ✅ 重置审核状态
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎵MainTabActivity", "📁 录音完成（不自动变声）");
                Log.i("🎵MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                
                // A missing Uri or path ends the callback quietly: nothing is uploaded and no
                // event is posted.
                if (audioPath == null || audioPath.getPath() == null) {
                    return;
                }
                
                recordFile = new File(audioPath.getPath());
                if (recordFile.exists()) {
                    Log.i("🎵MainTabActivity", "📝 录音完成（不自动变声），准备上传和审核");
                    // ✅ 上传原始音频到OSS并进行审核
                    uploadAudioToOSS(recordFile, "original");
                    
                    // ✅ 发送录音完成事件，但不触发自动变声
                    Log.d("🎵MainTabActivity", "📢 发送录音完成事件（不自动变声）");
                    
                    RecordEvent recordEvent = new RecordEvent(3, recordFile.getAbsolutePath());
                    EventBus.getDefault().post(recordEvent);
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // Maps the level to one of eight icons in steps of 5. For example, 0–4 shows
                // ic_volume_1, 12 shows ic_volume_3, 30–34 shows ic_volume_7, and anything from 35
                // up shows ic_volume_8.
                switch (db / 5) {
                    case 0:
                        // mStateIV is null outside the popup's lifetime, so each branch checks it.
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        }
                        break;
                    case 1:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        }
                        break;
                    case 2:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        }
                        break;
                    case 3:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        }
                        break;
                    case 4:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        }
                        break;
                    case 5:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        }
                        break;
                    case 6:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        }
                        break;
                    default:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        }
                        break;
                }

            }

        });
    }
    
    /**
     * 主界面录音开始（不显示录音提示和取消提示）
     */
    public void startRecordWithoutCancelUI() {
        // ✅ 检查录制权限，VIP或管理员传入true
        boolean isVipUser = false;
        // With no user data loaded, the user counts as non-VIP. Otherwise vip must equal 1, or
        // isAdmin must be set.
        if (MyApplication.mUserData != null) {
            isVipUser = (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin);
        }
        if (!isRecordingEnabled(isVipUser)) {
            return;
        }
        
        // The mkdirs result is not checked, so a failed create only shows up later when recording.
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }

        // 临时设置录音监听器，不显示PopupWindow（不显示取消按钮）
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {
                // 不显示录音提示窗口
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // 不显示超时提示
            }

            @Override
            public void setRecordingTipView() {
                // 不显示录音状态提示
            }

            @Override
            public void setAudioShortTipView() {
                // 不显示录音过短提示
            }

            @Override
            public void setCancelTipView() {
                // 不显示取消录音提示（这是关键：不显示取消按钮）
            }

            @Override
            public void destroyTipView() {
                // 不需要销毁任何视图
            }

            @Override
            public void onStartRecord() {
                Log.d("MainTabActivity", "录音开始，重置审核状态");
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎙️MainTabActivity", "📁 主界面录音完成");
                Log.i("🎙️MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎙️MainTabActivity", "⏰ 录音时长: " + duration + "秒");
                
                // The upload and the RequestEvent only happen when the file really exists on disk.
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        // Setting successFile here is what lets showSendChoiceDialogPublic offer
                        // this recording.
                        successFile = recordFile;
                        Log.i("🎙️MainTabActivity", "📝 主界面录音完成，准备上传和审核");
                        
                        // ✅ 上传原始音频到OSS并进行审核
                        uploadAudioToOSS(recordFile, "original");
                        
                        // ✅ 主界面录音也触发加工，使用RequestEvent
                        Log.d("🎙️MainTabActivity", "📢 发送RequestEvent事件");
                        RequestEvent requestEvent = new RequestEvent(recordFile.getAbsolutePath());
                        EventBus.getDefault().post(requestEvent);
                    } else {
                        Log.e("🎙️MainTabActivity", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎙️MainTabActivity", "❌ 录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // 不需要显示音量变化
            }
        });
        
        // Starts only after the new listener is in place, so this recording's callbacks reach it.
        AudioRecordManager.getInstance(this).startRecord();
    }
    
    /**
     * 准备取消录音
     */
    public void willCancelRecord() {
        AudioRecordManager.getInstance(this).willCancelRecord();
    }
    
    /**
     * 继续录音
     */
    public void continueRecord() {
        AudioRecordManager.getInstance(this).continueRecord();
    }
    
    public void stopRecord() {
        AudioRecordManager.getInstance(this).stopRecord();
    }
    
    public void destroyRecord() {
        AudioRecordManager.getInstance(this).destroyRecord();
    }
    
    public void setRecordFile(String path) {
        // Does nothing when no focus handler has been set up.
        if (audioFocusHandler != null) {
            audioFocusHandler.setRecordFile(path);
        }
    }
    
    public void setRecordFileOneTime(String path) {
        // Does nothing when no focus handler has been set up.
        if (audioFocusHandler != null) {
            audioFocusHandler.setRecordFileOneTime(path);
        }
    }
    
    /**
     * 开始悬浮窗录音
     */
    private void startFloatingWindowRecord() {
        Log.d("FloatingWindow", "开始悬浮窗录音");
        
        // 清除所有临时变量实例，确保状态一致（与主界面保持一致）
        AudioFocusHandler.clearAllTemporaryInstances();
        
        // 清除之前的录音文件记录，确保状态一致
        this.successFile = null;
        this.recordFile = null;
        Log.d("FloatingWindow", "悬浮窗录音前清除之前的录音文件");
        
        // 检查录音权限（正在请求权限时不再重复请求）
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) 
            != PackageManager.PERMISSION_GRANTED) {
            Log.d("FloatingWindow", "录音权限未授予，需要权限但避免重复弹窗");
            // Either way the method returns without recording, so the user has to start again once
            // permission is granted.
            if (!isRequestingPermission) {
                requestPermission();
            }
            return;
        }
        
        // 确保目录存在
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }
        
        // 先停止任何正在进行的录音（防止冲突）
        try {
            // Any earlier session is torn down before the listener is swapped. A failure here is
            // only logged and does not stop the new recording.
            AudioRecordManager.getInstance(this).destroyRecord();
        } catch (Exception e) {
            Log.w("FloatingWindow", "停止之前录音时出错: " + e.getMessage());
        }
        
        // 设置悬浮窗专用的录音监听器
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {
                // 悬浮窗录音不显示提示
            }
            
            @Override
            public void setTimeoutTipView(int counter) {}
            
            @Override
            public void setRecordingTipView() {}
            
            @Override
            public void setAudioShortTipView() {}
            
            @Override
            public void setCancelTipView() {}
            
            @Override
            public void destroyTipView() {}
            
            @Override
            public void onStartRecord() {
                // ✅ 与主界面保持一致：录音开始时重置审核状态
                Log.d("FloatingWindow", "悬浮窗录音开始，重置审核状态");
                resetModerationState();
            }
            
            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎈FloatingWindow", "📁 悬浮窗录音完成");
                Log.i("🎈FloatingWindow", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎈FloatingWindow", "⏰ 录音时长: " + duration + "秒");
                
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        // ✅ 与主界面保持一致：设置successFile
                        successFile = recordFile;
                        
                        Log.i("🎈FloatingWindow", "📝 悬浮窗录音完成，准备上传和审核");
                        
                        // ✅ 上传原始音频到OSS并进行审核（与主界面保持一致）
                        uploadAudioToOSS(recordFile, "original");
                        
                        // ✅ 调用主界面的变声逻辑
                        if (mSelectBean != null) {
                            Log.d("🎈FloatingWindow", "🔧 开始执行变声处理");
                            requestRecord();
                        } else {
                            Log.w("🎈FloatingWindow", "⚠️  mSelectBean为null，无法进行变声处理");
                        }
                    } else {
                        Log.e("🎈FloatingWindow", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎈FloatingWindow", "❌ 悬浮窗录音完成但audioPath为null");
                }
            }
            
            @Override
            public void onAudioDBChanged(int db) {
                // 悬浮窗录音不显示音量变化
            }
        });
        
        // ✅ 延迟启动录音，避免停止录音时的冲突
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
                } catch (Exception e) {
                    // Start failures are caught here and shown as a toast instead of being thrown
                    // to the caller.
                    Log.e("FloatingWindow", "开始录音失败: " + e.getMessage(), e);
                    Toast.makeText(MainTabActivity.this, "录音失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }, 100);
    }
    
    /**
     * 停止悬浮窗录音
     */
    private void stopFloatingWindowRecord() {
        try {
            // Stop failures are only logged, and the caller is never told.
            AudioRecordManager.getInstance(this).stopRecord();
        } catch (Exception e) {
            Log.e("FloatingWindow", "停止录音失败: " + e.getMessage(), e);
        }
    }
    
    // 供其他页面调用的发送选择弹窗方法
    public void showSendChoiceDialogPublic() {
        // 检查是否有可用的相关录音文件
        if (successFile == null || !successFile.exists()) {
            Log.w("SendDialog", "没有可发送的录音文件");
            Toast.makeText(this, "没有录音文件可发送", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查审核状态
        if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
            Log.w("SendDialog", "音频未通过审核，无法发送");
            return;
        }
        
        // 显示发送选择弹窗
        showSendChoiceDialog();
    }
    
    /**
     * 显示发送选择弹窗
     */
    private void showSendChoiceDialog() {
        Toast.makeText(this, "显示发送选择对话框", Toast.LENGTH_SHORT).show(); // 调试提示
        
        // 创建自定义布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_send_choice, null);
        
        // 获取布局中的组件
        LinearLayout llWechat = dialogView.findViewById(R.id.ll_wechat);
        LinearLayout llQq = dialogView.findViewById(R.id.ll_qq);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        
        // 创建Dialog
        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        // The view is set on the window before the layout and gravity are applied.
        window.setContentView(dialogView);
        
        // 设置Dialog的位置和大小
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // 设置动画
        window.setWindowAnimations(R.style.dialogAnim);
        
        dialog.setCanceledOnTouchOutside(true);
        
        // 设置点击事件
        llWechat.setOnClickListener(v -> {
            Toast.makeText(this, "点击了微信选项", Toast.LENGTH_SHORT).show();
            // The dialog is dismissed before the other app is launched, so it is not left open
            // when the user returns.
            dialog.dismiss();
            openWechat();
        });
        
        llQq.setOnClickListener(v -> {
            Toast.makeText(this, "点击了QQ选项", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            openQQ();
        });
        
        tvCancel.setOnClickListener(v -> {
            Toast.makeText(this, "点击了取消", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        
        dialog.show();
    }
    
    /**
     * 打开微信
     */
    private void openWechat() {
        // tryOpenApp returning false is treated as not installed, and a toast is shown.
        if (!tryOpenApp("com.tencent.mm", "微信")) {
            Toast.makeText(this, "未安装微信，请先安装微信应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开QQ - 尝试多个包名
     */
    private void openQQ() {
        Toast.makeText(this, "正在尝试打开QQ...", Toast.LENGTH_SHORT).show(); // 调试提示
        Log.d("QQLaunch", "开始尝试打开QQ应用");
        
        // 尝试多个可能的QQ包名
        String[] qqPackages = {
            "com.tencent.mobileqq",      // 标准QQ包名
            "com.tencent.qqlite",        // QQ轻量版
            "com.tencent.tim",           // 腾讯TIM
            "com.tencent.qq",            // 可能的变体
            "com.tencent.qqmusic",       // QQ音乐（备用）
            "com.tencent.mobileqqi"      // QQ国际版
        };
        
        Log.d("QQLaunch", "尝试" + qqPackages.length + "个QQ包名变体");
        
        // Packages are tried in list order and the first one that opens wins, so the order of the
        // array sets the priority.
        for (int i = 0; i < qqPackages.length; i++) {
            String packageName = qqPackages[i];
            Log.d("QQLaunch", "尝试第" + (i + 1) + "个包名: " + packageName);
            
            if (tryOpenApp(packageName, "QQ")) {
                Log.d("QQLaunch", "成功打开QQ: " + packageName);
                return;
            }
        }
        
        Log.d("QQLaunch", "所有QQ包名都尝试失败");
        // Reached only when every package in the list failed to open.
        Toast.makeText(this, "未安装QQ，请先安装QQ应用", Toast.LENGTH_LONG).show();
    }

}
