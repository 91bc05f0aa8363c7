/*
 * Drives the floating window end to end under Robolectric: each test launches MainTabActivity
 * through AppHost, clicks the "浮窗" button and finds the window among the views the shadowed
 * WindowManager holds. The VIP test follows one window through its whole flow: dragging,
 * expanding, picking a character, recording, playing, saving, sending, resetting, collapsing and a
 * long-press replacement. The other two tests check what stops a window from appearing. A
 * logged-out user is sent to login instead. Missing overlay permission opens the system settings
 * screen, and the window appears on resume once granted. The last test also checks that a non-VIP
 * user cannot pick a character.
 */
package com.example.zuizhongban.flow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.lqr.audio.AudioRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J11: the floating window over other apps, reached by MainFragment's "浮窗" button. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    /**
     * A fresh AppHost per test instance; its app, its list of intents that left the app and its
     * run helpers carry every step below.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the server is up and the "fi" preference is stored before
        // launch() starts the app.
        AppHost.server();
        SharePreferenceUtils.put(host.app, "fi", true);
    }

    /** the floating windows the app has added to the window manager */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only views whose root id is fl_all count, so dialogs and other windows are left out;
            // an empty list means no floating window is attached.
            if (v.getId() == R.id.fl_all) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Event time and meta state are 0; dispatching straight to the window root reaches its touch
     * handling without any real input pipeline.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A press and release at one point with no move between, which the window takes as a click
     * rather than a drag, as the expand check after the drags shows.
     */
    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 20, 20);
        touch(v, MotionEvent.ACTION_UP, 20, 20);
    }

    /**
     * Lets up to 10 s of simulated time pass for the main tab screen; the assertion fails the test
     * if it never reaches the top.
     */
    private MainTabActivity launch() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 10000));
        return host.top(MainTabActivity.class);
    }

    @Test
    public void vipRecordsChangesPlaysSavesAndSendsFromTheFloatingWindow() throws Exception {
        host.logInByPhone("13800000001"); // an admin number: VIP
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // Every MediaPlayer source reports a 1000 ms duration, so isPlaying() is still true right
        // after the play click.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registers a launcher activity for the wechat component so the send dialog's option can
        // resolve and start it; that intent then lands in host.outside.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
        MainTabActivity act = launch();

        host.click("浮窗");
        // Exactly one floating window after the click, and it starts collapsed: the fl_new panel
        // stays GONE until a tap.
        assertEquals(1, windows().size());
        View w = windows().get(0);
        View expanded = w.findViewById(R.id.fl_new);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
        touch(w, MotionEvent.ACTION_DOWN, 100, 100);
        touch(w, MotionEvent.ACTION_MOVE, 160, 130);
        touch(w, MotionEvent.ACTION_UP, 160, 130);
        // After a +60/+30 drag the layout params hold 110/30, and the window stays collapsed.
        assertEquals(110, lp.x);
        assertEquals(30, lp.y);
        assertEquals(View.GONE, expanded.getVisibility());
        touch(w, MotionEvent.ACTION_DOWN, 100, 100); // a slow drag, 5 px a step
        for (int d = 5; d <= 15; d += 5) {
            touch(w, MotionEvent.ACTION_MOVE, 100 + d, 100 + d);
        }
        touch(w, MotionEvent.ACTION_UP, 115, 115);
        // Three 5 px steps add 15 to each coordinate, 110+15=125 and 30+15=45, so small moves
        // still count as a drag and do not expand the window.
        assertEquals(125, lp.x);
        assertEquals(45, lp.y);
        assertEquals(View.GONE, expanded.getVisibility());
        tap(w);
        assertEquals(View.VISIBLE, expanded.getVisibility());

        RecyclerView rv = w.findViewById(R.id.rv);
        // The character list fills asynchronously. Child 1 is the second item, and clicking it
        // must show its iv_select mark and set mSelectBean on the activity.
        assertTrue(host.runUntil(() -> rv.getChildCount() > 1, 5000));
        rv.getChildAt(1).performClick();
        host.run(100);
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.iv_select).getVisibility());
        assertEquals("琪琪", act.mSelectBean.getName());

        TextView record = w.findViewById(R.id.tv_record);
        // The first click starts recording through AudioRecordManager.
        record.performClick();
        assertEquals("正在录音中", record.getText().toString());
        // The bytes begin with the AMR header; writing them at the recorder's output path gives
        // the later save a known content to compare.
        byte[] voice = "#!AMR\nvoice".getBytes();
        // Reads the private recorder field of the AudioRecordManager instance by reflection to
        // learn that output path.
        Field recorder = AudioRecordManager.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        MediaRecorder mic = (MediaRecorder) recorder.get(AudioRecordManager.getInstance(host.app));
        Files.write(new File(shadowOf(mic).getOutputPath()).toPath(), voice);
        host.run(1500);
        // The second click stops recording, and ll_already is the panel shown for a finished
        // recording.
        record.performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.ll_already).getVisibility());
        // Waits up to 15 s until the activity holds a changed file and moderation has passed;
        // play, save and send all act on that state.
        assertTrue(host.runUntil(() -> act.successFile != null && act.isAudioModerationPassed, 15000));
        host.run(1500);

        w.findViewById(R.id.tv_player).performClick();
        assertEquals("🎵 正在播放变声效果", ShadowToast.getTextOfLatestToast());
        assertTrue(act.mediaPlayer.isPlaying());

        w.findViewById(R.id.tv_save).performClick();
        // Save writes into the public Downloads/VoiceChanger folder: one file, equal byte for byte
        // to what was recorded.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VoiceChanger").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(voice, Files.readAllBytes(saved[0].toPath()));

        w.findViewById(R.id.tv_send).performClick();
        // Send opens a dialog whose ll_wechat option must launch the wechat component, checked on
        // the last intent that left the app.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_wechat).performClick();
        host.run(100);
        assertEquals(wechat, host.outside.get(host.outside.size() - 1).getComponent());

        // Reset brings back the record button and drops the recording, so play only asks the user
        // to record first; ll_to_old then collapses the window.
        w.findViewById(R.id.tv_reset).performClick();
        assertEquals(View.VISIBLE, record.getVisibility());
        w.findViewById(R.id.tv_player).performClick();
        assertEquals("请先录音", ShadowToast.getTextOfLatestToast());
        w.findViewById(R.id.ll_to_old).performClick();
        assertEquals(View.GONE, expanded.getVisibility());

        host.longClick("浮窗"); // a long press resets it: a fresh window
        host.run(200);
        assertEquals(1, windows().size());
        // A different view instance: the long press replaced the window instead of keeping it, and
        // still only one is attached.
        assertNotSame(w, windows().get(0));
    }

    @Test
    public void loggedOutUserIsSentToLogin() throws Exception {
        // Overlay drawing is allowed here, so only the missing login can keep the window away.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        host.click("浮窗");
        // The click lands on the login screen, and 1.5 s later there is still no window, so none
        // was added behind it.
        assertTrue(host.top() instanceof SmsLoginActivity);
        host.run(1500);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void overlayPermissionThenRestoreOnResumeAndCharactersOnlyForVip() throws Exception {
        host.logIn("test", "123456"); // not VIP
        launch();
        // Without overlay permission the click opens the system settings screen for this package,
        // addressed by a package: URI, and adds no window.
        host.click("浮窗");
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        assertTrue(windows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true); // granted on the settings screen
        // Coming back with the permission now granted shows the window on resume, with no second
        // click.
        host.comeBack();
        host.run(1500);
        assertEquals(1, windows().size());
        View w = windows().get(0);

        tap(w);
        RecyclerView rv = w.findViewById(R.id.rv);
        assertTrue(host.runUntil(() -> rv.getChildCount() > 1, 5000));
        // A non-VIP pick shows a toast, opens BecomeMemberActivity and leaves the item unselected.
        rv.getChildAt(1).performClick();
        host.run(200);
        assertEquals("请先充值会员", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof BecomeMemberActivity);
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.iv_select).getVisibility());

        host.top().finish(); // back to the app: the window stays, not doubled
        host.run(1500);
        assertTrue(host.top() instanceof MainTabActivity);
        assertEquals(1, windows().size());
        // assertSame shows the later resume neither added nor replaced the window.
        assertSame(w, windows().get(0));
    }
}
