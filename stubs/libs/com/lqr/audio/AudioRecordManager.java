// Stand-in for LQRAudioRecord: records AMR-NB voice with android.media.MediaRecorder and reports to one
// IAudioRecordListener; not the library's code.
package com.lqr.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class AudioRecordManager {
    private static final String TAG = "AudioRecordManager";
    private static final long POLL_INTERVAL_MS = 150;
    private static final long FINISH_DELAY_MS = 500;
    private static final int COUNTDOWN_SECONDS = 10;

    private static AudioRecordManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAudioRecordListener listener;
    private String savePath;
    private int maxDuration = 60;

    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private boolean willCancel;
    private int lastCountdown = -1;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            int left = maxDuration - (int) (elapsed / 1000);
            if (left <= 0) {
                stopRecord();
                return;
            }
            if (left <= COUNTDOWN_SECONDS && !willCancel && left != lastCountdown) {
                lastCountdown = left;
                if (listener != null) {
                    listener.setTimeoutTipView(left);
                }
            }
            int amplitude = 0;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                Log.w(TAG, "getMaxAmplitude: " + e.getMessage());
            }
            if (listener != null) {
                listener.onAudioDBChanged(amplitude * 40 / 32768);
            }
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private AudioRecordManager(Context context) {
        this.context = context;
    }

    public static synchronized AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AudioRecordManager(app != null ? app : context);
        }
        return instance;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        this.listener = listener;
    }

    public void setAudioSavePath(String path) {
        savePath = path;
    }

    public void setMaxVoiceDuration(int seconds) {
        maxDuration = seconds;
    }

    public void startRecord() {
        if (recorder != null) {
            return;
        }
        File dir = savePath != null ? new File(savePath) : context.getCacheDir();
        dir.mkdirs();
        file = new File(dir, System.currentTimeMillis() + "temp.voice");
        willCancel = false;
        lastCountdown = -1;
        if (listener != null) {
            listener.initTipView();
        }
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setAudioChannels(1);
            mr.setAudioSamplingRate(8000);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            mr.start();
        } catch (Exception e) {
            Log.e(TAG, "startRecord failed", e);
            mr.release();
            file.delete();
            file = null;
            if (listener != null) {
                listener.destroyTipView();
            }
            return;
        }
        recorder = mr;
        startTime = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.setRecordingTipView();
            listener.onStartRecord();
        }
        handler.postDelayed(poll, POLL_INTERVAL_MS);
    }

    public void willCancelRecord() {
        if (recorder != null && !willCancel) {
            willCancel = true;
            if (listener != null) {
                listener.setCancelTipView();
            }
        }
    }

    public void continueRecord() {
        if (recorder != null && willCancel) {
            willCancel = false;
            lastCountdown = -1;
            if (listener != null) {
                listener.setRecordingTipView();
            }
        }
    }

    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        if (willCancel) {
            destroyRecord();
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        File recorded = file;
        releaseRecorder();
        if (elapsed < 1000) {
            recorded.delete();
            if (listener != null) {
                listener.setAudioShortTipView();
            }
            handler.postDelayed(() -> {
                if (listener != null) {
                    listener.destroyTipView();
                }
            }, FINISH_DELAY_MS);
            return;
        }
        int seconds = (int) (elapsed / 1000);
        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onFinish(Uri.fromFile(recorded), seconds);
                listener.destroyTipView();
            }
        }, FINISH_DELAY_MS);
    }

    public void destroyRecord() {
        if (recorder == null) {
            return;
        }
        File recorded = file;
        releaseRecorder();
        recorded.delete();
        if (listener != null) {
            listener.destroyTipView();
        }
    }

    private void releaseRecorder() {
        handler.removeCallbacks(poll);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
        file = null;
        willCancel = false;
    }
}
