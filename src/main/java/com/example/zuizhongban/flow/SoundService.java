/*
 * Foreground service that records and plays audio in response to EventBus events. onCreate
 * subscribes the service and hooks the shared AudioRecordManager, so that a finished recording
 * posts a RequestEvent with the file path. onStartCommand posts the ongoing notification. A
 * RecordEvent of type 1 starts recording to the given path and type 2 stops it. A PlaySoundEvent
 * with a URL plays it, and a null URL releases the player. The isMyRecording flag links the two
 * handlers and blocks playback while recording.
 */
package com.example.zuizhongban.flow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.zuizhongban.R;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoundService extends Service {
   /**
    * Holds at most one player; each play replaces it and onDestroy releases it.
    */
   private MediaPlayer mediaPlayer = null;
   private String filePath = null;
   /**
    * True from a type-1 RecordEvent until a type-2 one; playSound reads it.
    */
   private boolean isMyRecording;

    @Override
    public void onCreate() {
        super.onCreate();
        // The registration lasts for the service's lifetime and is undone in onDestroy; both
        // subscribers run on the main thread.
        EventBus.getDefault().register(this);
        // 初始化录音监听器
        initRecoreListener();
    }
    /**
     * 录音管理类 相关的监听回调
     */
    private void initRecoreListener() {
        // The listener is set on the shared manager instance, and only onFinish acts; the other
        // callbacks are left empty.
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void onStartRecord() {

            }

            @Override
            public void setTimeoutTipView(int counter) {

            }

            @Override
            public void setRecordingTipView() {

            }

            @Override
            public void setAudioShortTipView() {

            }

            @Override
            public void setCancelTipView() {

            }

            @Override
            public void destroyTipView() {

            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                // 录制完成回调
                String path = audioPath != null ? audioPath.getPath() : null;
                if (path != null) {
                    EventBus.getDefault().post(new RequestEvent(path));
                } else {
                    Log.e("SoundService", "录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {

            }

            @Override
            public void initTipView() {

            }
        });
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //启动服务并设置通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // On Android O and later the channel must exist before the notification uses it, which is
        // why it is created first.
        startForeground(30001, createForegroundNotification());
        // START_STICKY lets the system recreate the service after it is killed; the intent is not
        // read, so a null intent on restart does no harm.
        return START_STICKY;
    }
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "SOUND_SERVICE_CHANNEL";
            CharSequence name = "变声服务";
            String description = "变声器后台服务";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // 设置通知灯颜色
            channel.setLightColor(Color.BLUE);
            // 设置锁屏可见性
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    private Notification createForegroundNotification() {
        String CHANNEL_ID = "SOUND_SERVICE_CHANNEL";
        // Before Android O the builder gets an empty channel id, which those versions ignore.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = CHANNEL_ID;
        }
        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("变声器")
                .setContentText("变声服务正在运行")
                .setSmallIcon(R.mipmap.ic_b_logo_alt)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RecordEvent event) {
        // Types other than 1 and 2 are ignored.
        switch (event.getType()) {
            case 1:
                this.filePath = event.getUrl();
                this.isMyRecording = true;
                //初始化录音管理类
                AudioRecordManager.getInstance(this).setMaxVoiceDuration(60);
                AudioRecordManager.getInstance(this).setAudioSavePath(event.getUrl());
                //开始录音
                AudioRecordManager.getInstance(this).startRecord();
                break;
            case 2:
                // 停止录音
                this.isMyRecording = false;
                AudioRecordManager.getInstance(this).stopRecord();
                break;
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaySoundEvent event) {
        // A null URL means stop: the player is released and no new one is made.
        if(event.getUrl()==null){
            // 安全释放mediaPlayer
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (IllegalStateException e) {
                    Log.e("SoundService", "MediaPlayer状态异常，直接释放: " + e.getMessage());
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }else{
            Log.e("hao", "PlaySoundEvent:" + event.getUrl());
            playSound(event.getUrl());
        }
    }
    public void playSound(String path) {
        // 如果正在录音，不播放音效，避免音频冲突
        if (this.isMyRecording) {
            return;
        }
        
        if (mediaPlayer != null) {
            // 释放上一个播放器，避免重叠播放和资源泄漏
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        } else mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare() is synchronous, so the subscriber returns only after the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failure the unprepared player stays in the field until the next play or
            // onDestroy releases it.
            Log.e("hao", "mediaPlayer error:" + e.toString());
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放mediaPlayer（未准备好的播放器不能stop）
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        Log.e("hao", "onDestroy");
        // Unregistering last keeps events flowing until the player has been released.
        EventBus.getDefault().unregister(this);
    }
}
