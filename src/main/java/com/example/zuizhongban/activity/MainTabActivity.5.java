package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.example.zuizhongban.MainFragment;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.signin.SignInVipManager;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.ProgressDialogCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.PostRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainTabActivity extends AppCompatActivity {
    private boolean shouldPlayAfterModeration = false;
    private boolean isProcessingVoiceChange = false;
    public File mAudioDir;
    public File recordFile;
    public File successFile;
    public Dialog dialog;
    private FrameLayout ll_root;
    public MainBean mSelectBean;
    private List<Fragment> mFragments;
    public MediaPlayer mediaPlayer;
    public boolean isAudioModerationPassed = false;

    public AudioFocusHandler audioFocusHandler;

    private void initRecoreListener() {
        AudioRecordManager.getInstance(MainTabActivity.this).setAudioRecordListener(new IAudioRecordListener() {
            private PopupWindow mRecordWindow;
            private ImageView mStateIV;
            private TextView mStateTV;
            private TextView mTimerTV;

            @Override
            public void initTipView() {
                View view = View.inflate(MainTabActivity.this, R.layout.popup_audio_wi_vo, null);
                mStateIV = (ImageView) view.findViewById(R.id.rc_audio_state_image);
                mStateTV = (TextView) view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = (TextView) view.findViewById(R.id.rc_audio_timer);
                mRecordWindow = new PopupWindow(view, -1, -1);
                mRecordWindow.showAtLocation(ll_root, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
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
                // 录音开始时重置审核状态，确保每次录音都需要等待审核
                resetModerationState();
            }

            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎵MainTabActivity", "📁 普通录音完成回调");
                Log.i("🎵MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎵MainTabActivity", "⏰ 录音时长: " + duration + "秒");
                
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        Log.i("🎵MainTabActivity", "📝 普通录音完成，准备上传和审核");
                        // 原始录音上传到OSS并进行审核
                        uploadAudioToOSS(recordFile, "original");
                        // 不在这里播放原音，让用户选择是否进行变声
                        Log.d("🎵MainTabActivity", "📝 录音完成，等待用户选择变声操作");
                        
                        // 发送RecordEvent，通知录音完成
                        EventBus.getDefault().post(new RecordEvent(3, recordFile.getAbsolutePath()));
                    } else {
                        Log.e("🎵MainTabActivity", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎵MainTabActivity", "❌ 录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                switch (db / 5) {
                    case 0:
                        mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        return;
                    case 1:
                        mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        return;
                    case 2:
                        mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        return;
                    case 3:
                        mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        return;
                    case 4:
                        mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        return;
                    case 5:
                        mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        return;
                    case 6:
                        mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        return;
                    default:
                        mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        return;
                }
            }
        });
    }


    public void requestRecord() {
        requestRecordInternal(false);
    }

    private void requestRecordInternal(final boolean unlockedByAd) {
        Log.d("MainTabActivity", "requestRecordInternal 开始执行变声");
        
        if (mSelectBean == null) {
            Toast.makeText(this, "请选择一个人物", Toast.LENGTH_SHORT).show();
            return;
        }
        if (recordFile == null || !recordFile.exists()) {
            Toast.makeText(this, "请先录音", Toast.LENGTH_SHORT).show();
            return;
        }
        if (MyApplication.mUserData == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SmsLoginActivity.class));
            return;
        }

        // 防止重复调用变声网络请求
        if (isProcessingVoiceChange) {
            Toast.makeText(this, "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查网络连接
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "网络连接不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }

        // 在请求前选择up_key
        String up_key = "kiki".equals(mSelectBean.getNick()) || "adxj".equals(mSelectBean.getNick()) || "ye".equals(mSelectBean.getNick()) ? "12" :
                ("ny1".equals(mSelectBean.getNick()) || "ny2".equals(mSelectBean.getNick()) || "ny3".equals(mSelectBean.getNick())) ? "-12" : "12";

        Log.e("hao", "key:" + up_key);
        Log.e("hao", "name:" + mSelectBean.getNick());

        // 标记开始处理
        isProcessingVoiceChange = true;
        dialog.show();
        EasyHttp.post("upload")
                .baseUrl("http://203.0.113.10:9080/")
                .readTimeOut(30 * 1000)  //读取超时时间
                .writeTimeOut(30 * 1000)  //写入超时时间
                .connectTimeout(15 * 1000)  //连接超时时间
                .params("file", recordFile, null) // 上传文件
                .params("name", mSelectBean.getNick())
                .params("up_key", up_key)
                .accessToken(true)
                .timeStamp(true)

                .execute(new ProgressDialogCallBack<String>(null, false, false) {
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        Log.e("hao", "onError:" + e.toString());
                        // 标记处理完成
                        isProcessingVoiceChange = false;
                        dialog.dismiss();
                        Toast.makeText(MainTabActivity.this, "网络错误，变声失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String audioData) {
                        if (audioData == null) {
                            return;
                        }

                        try {
                            Log.d("FloatingWindow", "=== 变声处理成功，开始设置文件 ===");

                            // 转变声文件
                            successFile = convertBase64ToAac(audioData, MainTabActivity.this);
                            Log.d("FloatingWindow", "变声后文件路径: " + successFile.getAbsolutePath());

                            // 只有当变声文件存在且有效时才通知签到VIP系统
                            if (successFile != null && successFile.exists()) {
                                SignInVipManager.onVoiceChangeSucceeded(MainTabActivity.this, 
                                    "main");
                            }

                            // 将变声后的文件设置到AudioFocusHandler中，确保播放的是变声音频（一次性播放模式）
                            audioFocusHandler.setRecordFileOneTime(successFile.getAbsolutePath());
                            Log.d("FloatingWindow", "已将变声文件设置到AudioFocusHandler（一次性播放模式）");
                            
                            // 上传变声音频进行审核
                            uploadAudioToOSS(successFile, "processed");
                            
                            // 标记处理完成
                            isProcessingVoiceChange = false;
                            dialog.dismiss();
                            
                            // 通知MainFragment增加试用次数（变声按钮功能）
                            notifyMainFragmentVoiceChangeSuccess();
                            
                            Log.d("FloatingWindow", "变声完成，等待审核通过后播放");
                            
                            // 审核已通过则立即播放，否则在审核通过后播放
                            playMedia();
                            Log.e("hao", "onSuccess");

                        } catch (Exception e) {
                            Log.e("hao", "onSuccess:" + e.toString());
                            // 标记处理完成
                            isProcessingVoiceChange = false;
                            dialog.dismiss();
                            Toast.makeText(MainTabActivity.this, "处理响应数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 播放媒体文件（只播放变声后的音频）
     * 只有在音频审核通过后才能播放
     */
    public void playMedia() {
        Log.d("🎵PlayControl", "尝试播放音频");
        
        // 检查变声后的文件是否存在
        if (successFile == null || !successFile.exists()) {
            Log.w("🎵PlayControl", "❌ 音频文件不存在，无法播放");
            return;
        }
        
        // 检查音频审核是否通过
        if (!isAudioModerationPassed) {
            Log.w("🎵PlayControl", "⏳ 音频审核未通过，暂不播放");
            Log.i("🎵PlayControl", "💡 将在审核通过后自动播放");
            // 标记需要在审核通过后自动播放
            shouldPlayAfterModeration = true;
            return; // 审核未通过，不播放
        }
        
        Log.i("🎵PlayControl", "✅ 审核已通过，开始播放音频");
        
        // 显示播放变声音频的提示
        runOnUiThread(() -> {
            Toast.makeText(MainTabActivity.this, "🎵 正在播放变声效果", Toast.LENGTH_SHORT).show();
        });
        
        try {
            // 释放之前的MediaPlayer资源
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            
            // 创建新的MediaPlayer并设置数据源
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(successFile.getAbsolutePath());
            
            // 设置当前播放的是变声音频，不是原音
            audioFocusHandler.setNotMe(true);
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            
            Log.i("🎵PlayControl", "🔊 音频开始播放");
            
            // 设置播放完成监听器
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("🎵PlayControl", "✅ 音频播放完成");
                    // 播放完成后重置状态
                    audioFocusHandler.setNotMe(false);
                }
            });
            
        } catch (IOException e) {
            Log.e("🎵PlayControl", "❌ 播放音频失败: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }
    
    /**
     * 通知MainFragment变声成功，增加试用次数
     */
    private void notifyMainFragmentVoiceChangeSuccess() {
        try {
            if (mFragments != null && !mFragments.isEmpty()) {
                Fragment mainFragment = mFragments.get(0);
                if (mainFragment instanceof MainFragment) {
                    // 调用MainFragment的incrementTrialCount方法
                    ((MainFragment) mainFragment).incrementTrialCount();
                    Log.d("MainTabActivity", "已通知MainFragment消耗试用次数");
                }
            }
        } catch (Exception e) {
            Log.e("MainTabActivity", "通知MainFragment失败: " + e.getMessage());
        }
    }

    private void loadData() {
        if (mAudioDir.exists()) {
            File[] files = mAudioDir.listFiles();
            for (File file : files) {
                if (file.getAbsolutePath().endsWith("m4a")) {

                }
            }
        }
    }


    /**
     * @param base64String base64编码的字符串
     * @param context      context
     * @return File aac的文件
     */
    public File convertBase64ToAac(String base64String, Context context) {
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);

        // 创建一个文件对象来保存转换后的AAC文件
        File outputFile = new File(context.getFilesDir(), System.currentTimeMillis() + "output.aac");

        // 将解码后的字节数组写入文件
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            fos.write(decodedBytes);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outputFile;
    }


    public void startRecord() {
        Log.d("MainTabActivity", "=== startRecord() 被调用 ===");
        
        // 检查VIP或Admin权限，决定是否需要悬浮窗权限
        boolean isVipOrAdmin = (MyApplication.mUserData != null && 
                (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin));
        
        Log.d("MainTabActivity", "startRecord: isVipOrAdmin=" + isVipOrAdmin + ", requireFloatingWindowPermission=" + isVipOrAdmin);
        
        if (!isRecordingEnabled(isVipOrAdmin)) {
            Log.d("MainTabActivity", "startRecord: 权限检查失败，取消录音");
            return;
        }
        Log.d("MainTabActivity", "startRecord: 权限检查通过，准备调用AudioRecordManager.startRecord()");
        
        // 确保音频保存路径已设置
        ensureAudioSavePathSet();
        
        try {
            AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
            Log.d("MainTabActivity", "startRecord: AudioRecordManager.startRecord() 调用成功");
        } catch (Exception e) {
            Log.e("MainTabActivity", "startRecord: AudioRecordManager.startRecord() 调用异常", e);
        }
    }
    
    /**
     * 确保音频保存路径已设置
     */
    private void ensureAudioSavePathSet() {
        if (mAudioDir == null) {
            mAudioDir = new File(getFilesDir(), "LQR_AUDIO");
        }
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }
        
        // 确保AudioRecordManager使用正确的路径
        AudioRecordManager.getInstance(MainTabActivity.this).setAudioSavePath(
                mAudioDir.getAbsolutePath());
        
        // 最长录音60秒
        AudioRecordManager.getInstance(MainTabActivity.this).setMaxVoiceDuration(60);
        
        // 重新初始化录音监听器，确保使用正确的回调
        initRecoreListener();
        Log.d("MainTabActivity", "ensureAudioSavePathSet: 音频保存路径已设置为 " + mAudioDir.getAbsolutePath());
    }
    
    public void startRecordWithCustomBehavior(boolean autoVoiceChange) {
        // 检查VIP或Admin权限，决定是否需要悬浮窗权限
        boolean isVipOrAdmin = (MyApplication.mUserData != null && 
                (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin));
        if (!isRecordingEnabled(isVipOrAdmin)) {
            return;
        }
        
        if (autoVoiceChange) {
            // 使用当前已设置的录音监听器
            AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
        } else {
            // 换成录音完成后不自动变声的监听器
            setupRecordListenerWithoutAutoVoiceChange();
            AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
        }
    }
}
