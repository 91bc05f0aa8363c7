package com.example.zuizhongban.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.R;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.lqr.audio.AudioRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        SharePreferenceUtils.put(host.app, "fi", true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { System.out.println("DS " + ds); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
    }

    private void touch(View v, int action, float dy) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, loc[0] + 5, loc[1] + 5 + dy, 0);
        v.dispatchTouchEvent(e);
    }

    private File speak() throws Exception {
        Field f = AudioRecordManager.class.getDeclaredField("recorder");
        f.setAccessible(true);
        MediaRecorder r = (MediaRecorder) f.get(AudioRecordManager.getInstance(host.app));
        System.out.println("RECORDER " + r);
        File out = new File(shadowOf(r).getOutputPath());
        Files.write(out.toPath(), "#!AMR\nvoice".getBytes());
        return out;
    }

    private MainTabActivity start() {
        host.launch();
        host.runUntil(() -> host.top() instanceof MainTabActivity, 15000);
        host.run(3000);
        return host.top(MainTabActivity.class);
    }

    private void dump(String tag) {
        System.out.println(tag + " TOP " + host.top() + " TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println(tag + " TEXTS " + host.texts());
    }

    @Test
    public void saveHistoryCancel() throws Exception {
        host.logIn("test", "123456");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainTabActivity a = start();
        View btn = a.findViewById(R.id.fl_voice);
        int[] loc = new int[2]; btn.getLocationOnScreen(loc);
        System.out.println("BTN " + loc[0] + "," + loc[1] + " " + btn.getWidth() + "x" + btn.getHeight());
        touch(btn, MotionEvent.ACTION_DOWN, 0);
        speak();
        host.run(1500);
        touch(btn, MotionEvent.ACTION_UP, 0);
        host.run(5000);
        dump("A");
        host.click("保存");
        dump("B");
        System.out.println("SAVED " + java.util.Arrays.toString(new File(host.app.getFilesDir(), "saved_recordings").list()));
        host.click("历史记录");
        dump("C");
        host.click("关闭");
        ShadowLog.stream = System.out;
        touch(btn, MotionEvent.ACTION_DOWN, 0);
        File f = speak();
        host.run(1500);
        touch(btn, MotionEvent.ACTION_MOVE, -300);
        host.run(100);
        dump("D");
        touch(btn, MotionEvent.ACTION_UP, -300);
        host.run(3000);
        ShadowLog.stream = null;
        System.out.println("CANCEL file exists " + f.exists() + " record " + a.recordFile + " mod " + a.isAudioModerationPassed);
        dump("E");
        host.click("保存");
        dump("F");
    }

    @Test
    public void permissionAndLoggedOutAndTrial() throws Exception {
        MainTabActivity a = start();
        View btn = a.findViewById(R.id.fl_voice);
        touch(btn, MotionEvent.ACTION_DOWN, 0);
        host.run(500);
        dump("P1");
        host.click("同意");
        dump("P2");
        System.out.println("PERMS " + java.util.Arrays.toString(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(btn, MotionEvent.ACTION_DOWN, 0);
        host.run(500);
        dump("P3");
    }

    @Test
    public void trialGate() throws Exception {
        host.logIn("test", "123456");
        SharePreferenceUtils.put(host.app, "voice_trial_count", 3);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainTabActivity a = start();
        dump("T0");
        ShadowLog.stream = System.out;
        View btn = a.findViewById(R.id.fl_voice);
        touch(btn, MotionEvent.ACTION_DOWN, 0);
        host.run(500);
        dump("T1");
    }
}
