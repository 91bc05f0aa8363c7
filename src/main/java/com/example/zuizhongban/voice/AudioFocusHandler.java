/*
 * Holds media audio focus and, when another app takes it transiently, plays a chosen audio file
 * until focus returns. A static registry tracks every created handler: createMainInstance marks
 * the newest as main, and clearAllTemporaryInstances releases the rest. Setting a file calls
 * requestFocus, which asks for focus only if none is held; onAudioFocusChange then drives playback
 * through playRecordFile and stopPlaying. The notMe flag suppresses playback while set, and a
 * one-time file is cleared as it starts playing.
 */
package com.example.zuizhongban.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频焦点处理器：持有音频焦点，等其他应用（微信/QQ按住说话录音）临时抢走焦点时，
 * 播放设置好的录音文件，让对方录进去。
 * notMe 为 true 时是本应用自己在播放，不触发。
 */
public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AudioFocusHandler";

    // 所有未释放的实例；主实例之外的都是临时实例
    private static final List<AudioFocusHandler> activeInstances = new ArrayList<>();
    /**
     * Newest handler from createMainInstance; clearAllTemporaryInstances skips only this one.
     */
    private static AudioFocusHandler mainInstance;

    private final AudioManager audioManager;
    /**
     * Passed with the focus request so that focus callbacks on Android O and above arrive on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once and reused, so release abandons the very request that was granted.
     */
    private AudioFocusRequest focusRequest;
    private MediaPlayer player;
    /**
     * True after a granted request or AUDIOFOCUS_GAIN; transient losses leave it true, so
     * requestFocus stays a no-op during them.
     */
    private boolean hasFocus;

    private String recordFile;   // 等待音频焦点时播放的文件
    private boolean oneTime;     // 一次性播放：播放后清除文件
    private boolean notMe;       // 本应用自己在播放

    private AudioFocusHandler(Context context) {
        // Uses the application context, so the service reference does not hold the caller's
        // Activity.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 创建主实例；之前的主实例（旧Activity的）变为临时实例，由 clearAllTemporaryInstances 清理
     */
    public static synchronized AudioFocusHandler createMainInstance(Context context) {
        mainInstance = new AudioFocusHandler(context);
        activeInstances.add(mainInstance);
        Log.d(TAG, "创建主实例，当前实例数: " + activeInstances.size());
        return mainInstance;
    }

    /**
     * 清理所有临时实例（释放焦点和播放器，避免静音）
     */
    public static synchronized void clearAllTemporaryInstances() {
        // Iterates over a copy because handlers are removed from activeInstances inside the loop;
        // changing the list while iterating it would throw ConcurrentModificationException.
        for (AudioFocusHandler handler : new ArrayList<>(activeInstances)) {
            if (handler != mainInstance) {
                handler.release();
                activeInstances.remove(handler);
            }
        }
        Log.d(TAG, "已清理临时实例，当前实例数: " + activeInstances.size());
    }

    public static synchronized int getActiveInstanceCount() {
        return activeInstances.size();
    }

    /**
     * 开始监听：申请音频焦点
     */
    public void start() {
        requestFocus();
    }

    public void setRecordFile(String path) {
        recordFile = path;
        oneTime = false;
        Log.d(TAG, "设置录音文件: " + path);
        // Takes effect only when focus is not held, for example after a permanent AUDIOFOCUS_LOSS.
        requestFocus();
    }

    public void setRecordFileOneTime(String path) {
        recordFile = path;
        oneTime = true;
        Log.d(TAG, "设置录音文件（一次性）: " + path);
        requestFocus();
    }

    public void clearRecordFile() {
        recordFile = null;
        oneTime = false;
        stopPlaying();
        Log.d(TAG, "已清除录音文件");
    }

    public void setNotMe(boolean notMe) {
        this.notMe = notMe;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "音频焦点变化: " + focusChange + ", notMe=" + notMe + ", recordFile=" + recordFile);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // 其他应用临时占用焦点（按住说话录音）
                if (notMe) {
                    Log.d(TAG, "本应用自己在播放，忽略");
                    return;
                }
                // With notMe false, every transient loss, ducking ones included, starts the file.
                playRecordFile();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // 焦点被永久拿走，不再是录音场景，下次设置文件时重新申请
                hasFocus = false;
                stopPlaying();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // 对方录音结束，焦点回来
                hasFocus = true;
                // Ends playback of the file as soon as focus comes back.
                stopPlaying();
                break;
        }
    }

    private void requestFocus() {
        // Skips the request while focus is held; with no AudioManager, hasFocus stays false.
        if (hasFocus || audioManager == null) {
            return;
        }
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(this, mainHandler)
                        .build();
            }
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            // Before Android O the legacy listener API on the music stream is used, and no request
            // object is kept.
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Any result other than granted leaves hasFocus false, so the next start or setRecordFile
        // asks again.
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Log.d(TAG, "申请音频焦点: " + (hasFocus ? "成功" : "失败"));
    }

    private void playRecordFile() {
        // A missing or deleted file is skipped silently, and a one-time file then stays set.
        if (recordFile == null || !new File(recordFile).exists()) {
            Log.d(TAG, "没有可播放的录音文件");
            return;
        }
        String path = recordFile;
        // One-time files are cleared before playback starts, so the next transient loss finds no
        // file even if this playback fails.
        if (oneTime) {
            recordFile = null;
            oneTime = false;
        }
        // Releases any earlier player so that two never overlap.
        stopPlaying();
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // Synchronous prepare runs on the calling thread, which is the main thread for
            // callbacks on Android O and above.
            player.prepare();
            // Completion releases the player at once instead of waiting for focus to return.
            player.setOnCompletionListener(mp -> stopPlaying());
            player.start();
            Log.d(TAG, "开始播放: " + path);
        } catch (Exception e) {
            Log.e(TAG, "播放失败: " + e.getMessage(), e);
            // Releases a player left half set up by the failed call.
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            try {
                // isPlaying can itself throw in the error state; catching it here keeps the
                // release below reachable.
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "停止播放失败: " + e.getMessage());
            }
            player.release();
            player = null;
        }
    }

    /**
     * Called only from clearAllTemporaryInstances, which also drops the handler from
     * activeInstances.
     */
    private void release() {
        stopPlaying();
        recordFile = null;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            } else {
                audioManager.abandonAudioFocus(this);
            }
        }
        hasFocus = false;
    }
}
