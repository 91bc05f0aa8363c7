/*
 * Robolectric tests that drive the main screen's hold-to-record flow end to end through AppHost,
 * using simulated touches, injected microphone bytes and simulated time. They check the activity's
 * fields, toasts, on-screen texts, files under the app's files directory and JSON read back from
 * local HTTP endpoints. The media-info provider installed in setUp records every source the shadow
 * media player opens, which is how playedFile tells whether a file was played. Each test sets
 * login, permissions and preferences before launch(), so the screen sees them when it comes up.
 * record() and changedAndPlayed() then chain press, speak, release and the wait for the changed
 * voice.
 */
package com.example.zuizhongban.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VoiceHistoryManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J5-J10, J20: hold to record on the main screen, the voice change, play, save, history and send (MainTabActivity + MainFragment). */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    /**
     * Fixed payload fed in as microphone input; tests compare the changed result, the uploads and
     * saved files byte for byte against it.
     */
    private static final byte[] VOICE = {'#', '!', 'A', 'M', 'R', '\n', 0x3c, (byte) 0xfb, (byte) 0xff, (byte) 0xbf, 0x10};
    /**
     * JUnit 4 makes a new instance for each test method, so host and played start fresh in every
     * test.
     */
    private final AppHost host = new AppHost();
    /**
     * Every data source the shadow player was asked to open, across all players, in order; tests
     * clear it when only later playback matters.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Set by launch(); tests read its fields (successFile, recordFile, mSelectBean) directly.
     */
    private MainTabActivity act;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        SharePreferenceUtils.put(host.app, "fi", true);
        // MediaInfo(1000, 0) reports each source as 1000 ms long with no preparation delay, so a
        // playback ends after one simulated second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /**
     * Waits for more than one character row because tests click child 1 and expect a selection;
     * the waits are in simulated milliseconds.
     */
    private void launch() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 10000));
        act = host.top(MainTabActivity.class);
        RecyclerView characters = act.findViewById(R.id.rv);
        assertTrue(host.runUntil(() -> characters.getChildCount() > 1, 10000));
        host.run(300); // the services it started come up
    }

    /**
     * The event lands 5 px inside the button's top-left corner, shifted down by dy, and goes
     * straight to the view; with dy = -300, MOVE and UP land 300 px above the press point.
     */
    private void touch(int action, float dy) {
        View button = act.findViewById(R.id.fl_voice);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5 + dy, 0));
    }

    /** holds the record button, speaks, slides by dy (up is negative) and lets go; false when no recording started */
    private boolean record(byte[] voice, float dy) throws Exception {
        touch(MotionEvent.ACTION_DOWN, 0);
        // host.speak's answer is passed back as is: false when the press was turned away (no
        // permission, limit reached, logged out).
        boolean recording = host.speak(voice);
        // 1500 ms of recording before the slide; UP uses the same dy as MOVE, so the release
        // happens where the slide ended.
        host.run(1500);
        touch(MotionEvent.ACTION_MOVE, dy);
        touch(MotionEvent.ACTION_UP, dy);
        // Gives the release handling time to start before the caller goes on.
        host.run(700);
        return recording;
    }

    private boolean playedFile(File f) {
        // DataSource equality goes by its path key, so the file must have been opened by this same
        // absolute path; a null file counts as not played.
        return f != null && played.contains(DataSource.toDataSource(f.getAbsolutePath()));
    }

    /** waits for the changed voice to come back and play */
    private File changedAndPlayed() {
        // successFile is read again on each poll, because the activity replaces it when a change
        // comes back; waits up to 15 s.
        assertTrue(host.runUntil(() -> playedFile(act.successFile), 15000));
        return act.successFile;
    }

    /** another app records ("hold to talk" in WeChat/QQ): it takes the audio focus for a while */
    private AudioManager.OnAudioFocusChangeListener focusTakenByAnotherApp() {
        // Takes the listener from the app's last focus request, so the app must already have asked
        // for focus; LOSS_TRANSIENT stands for another app starting to record.
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        return focus;
    }

    /**
     * Reads the whole body in one call; the IOException is wrapped unchecked so this can be used
     * inside runUntil lambdas.
     */
    private static byte[] get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject json(String url) {
        // Decodes the body as UTF-8 and fails if the JSON root is not an object.
        return JsonParser.parseString(new String(get(url), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private View historyRow(int i, int id) {
        // Looks in the newest dialog; the 100 ms run lets rows rebind after a click, and i is a
        // child index among visible rows, not an adapter position.
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.rv_history);
        host.run(100);
        return rv.getChildAt(i).findViewById(id);
    }

    private void installLauncher(String pkg) {
        // Registers pkg/pkg.Launcher with a MAIN + LAUNCHER filter, so a launch-intent lookup for
        // pkg finds an activity.
        ComponentName c = new ComponentName(pkg, pkg + ".Launcher");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void holdToRecordChangesTheVoicePlaysItCountsAndReportsIt() throws Exception {
        host.logIn("test", "123456");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // With the list online, the first character is selected without a tap.
        assertEquals("韵儿", act.mSelectBean.getName());

        touch(MotionEvent.ACTION_DOWN, 0);
        // The recording text shows on the press alone, before any audio arrives.
        assertTrue(host.texts().contains("正在录音..."));
        assertTrue(host.speak(VOICE));
        host.run(1500);
        touch(MotionEvent.ACTION_UP, 0);
        File result = changedAndPlayed();

        // The reply's payload decodes back to exactly the recorded bytes.
        assertArrayEquals(VOICE, Files.readAllBytes(result.toPath())); // the base64 reply, decoded
        assertTrue(ShadowToast.showedToast("🎵 正在播放变声效果"));
        // Three free tries, one counted, leaves 2.
        assertTrue(host.texts().contains("剩余试用次数：2次"));
        assertTrue(host.texts().contains("按住录音"));
        played.clear();
        // After 1500 ms the 1000 ms playback has ended; the focus loss then plays the same result
        // a second time.
        host.run(1500); // its own playing ends; the result waits for WeChat/QQ's recording
        focusTakenByAnotherApp();
        assertTrue(playedFile(result));
        String audit = "http://127.0.0.1:3001/api/audio-record/1";
        // Polls record 1 until its processed URL is filled in; both uploads must then serve the
        // original bytes.
        assertTrue(host.runUntil(() -> !json(audit).getAsJsonObject("data").get("processedUrl").isJsonNull(), 5000));
        assertArrayEquals(VOICE, get(json(audit).getAsJsonObject("data").get("originalUrl").getAsString())); // the recording, uploaded
        assertArrayEquals(VOICE, get(json(audit).getAsJsonObject("data").get("processedUrl").getAsString())); // the result, uploaded
        // The sign-in status endpoint must report the voice use for user 1 within 5 s.
        assertTrue(host.runUntil(() -> json("http://127.0.0.1:6604/activity/signin/status?userId=1&loginType=account")
                .get("voiceUsed").getAsBoolean(), 5000));

        // The player is captured before finish() so its shadow state can still be read after the
        // activity is torn down.
        android.media.MediaPlayer player = act.mediaPlayer;
        act.finish(); // the screen goes away: its player goes with it
        host.run(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void slidingUpCancelsTheRecording() throws Exception {
        host.logIn("test", "123456");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // speak returned true, so recording did start; the 300 px upward slide is what cancels it.
        assertTrue(record(VOICE, -300));
        host.run(3000);

        // list() returns null for a missing directory, so this also requires LQR_AUDIO to exist;
        // it must be empty after the cancelled take.
        assertEquals(0, new File(host.app.getFilesDir(), "LQR_AUDIO").list().length);
        assertNull(act.recordFile);
        assertNull(act.successFile);
        host.click("保存");
        assertEquals("请先录音后再保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAddsToHistoryWhichPlaysRenamesDeletesAndClears() throws Exception {
        host.logIn("test", "123456");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A manager on the same app context reads and writes the same history the screen shows;
        // the entry added before launch is the older of the two.
        VoiceHistoryManager history = new VoiceHistoryManager(host.app);
        File old = new File(host.app.getFilesDir(), "old.aac");
        Files.write(old.toPath(), VOICE);
        history.addHistory(new VoiceHistoryBean("old.aac", old.getPath(), "变声录音", 1000)); // saved before
        launch();
        assertTrue(record(VOICE, 0));
        changedAndPlayed();
        host.click("保存");
        assertEquals("录音保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(host.app.getFilesDir(), "saved_recordings").listFiles();
        // Only the new save lands in saved_recordings; old.aac sits directly in the files
        // directory.
        assertEquals(1, saved.length);
        assertArrayEquals(VOICE, Files.readAllBytes(saved[0].toPath()));

        host.click("历史记录");
        assertTrue(host.texts().contains("共2条记录"));
        // The newest entry is first, so index 0 is the save just made.
        VoiceHistoryBean first = history.getHistoryList().get(0);
        assertEquals(saved[0].getPath(), first.getFilePath());
        historyRow(0, R.id.btn_play).performClick();
        assertTrue(playedFile(new File(first.getFilePath())));

        historyRow(0, R.id.btn_edit_title).performClick();
        ((EditText) historyRow(0, R.id.et_display_name)).setText("我的声音");
        historyRow(0, R.id.btn_confirm_edit).performClick();
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
        assertEquals("我的声音", history.findHistoryById(first.getId()).getDisplayName());

        // Kept so the surviving row can be checked after the delete rebinds the list.
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rv_history);
        historyRow(0, R.id.btn_delete).performClick(); // while it plays
        // The confirm dialog's button finishes the delete.
        host.click("删除");
        assertTrue(host.texts().contains("共1条记录"));
        assertFalse(new File(first.getFilePath()).exists());
        ImageButton play = rows.getChildAt(0).findViewById(R.id.btn_play);
        // The play icon is reset because playback stopped with the deleted row.
        assertEquals(R.drawable.ic_play_arrow, shadowOf(play.getDrawable()).getCreatedFromResId()); // it stopped with its row
        // The first click asks for confirmation and the second confirms.
        host.click("清空");
        host.click("清空");
        assertTrue(host.texts().contains("共0条记录"));
        assertTrue(host.texts().contains("暂无历史记录"));
        assertEquals(0, history.getHistoryCount());
    }

    @Test
    public void historyRowsScrolledIntoViewShowNoOtherRowsTitleEditor() throws Exception {
        VoiceHistoryManager history = new VoiceHistoryManager(host.app);
        // Twelve entries, with no files on disk, are enough to make the list scroll; the rows are
        // only displayed.
        for (int i = 0; i < 12; i++) {
            history.addHistory(new VoiceHistoryBean("v" + i + ".aac", new File(host.app.getFilesDir(), "v" + i + ".aac").getPath(), "变声录音", 1000 + i));
        }
        launch();
        host.click("历史记录");
        historyRow(0, R.id.btn_edit_title).performClick(); // the first row's title is being edited
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.rv_history);
        // 20 steps of 100 px move the list 2000 px, so views get recycled and bound to other
        // positions.
        for (int step = 0; step < 20; step++) { // the list scrolls down: other rows come into view
            rv.scrollBy(0, 100);
            host.run(50);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                // Only adapter position 0 may show the title editor; a recycled view bound to any
                // other row must hide it.
                assertTrue(rv.getChildAdapterPosition(row) == 0 || row.findViewById(R.id.ll_edit_title).getVisibility() == View.GONE);
            }
        }
    }

    @Test
    public void historySendHandsTheFileToTheFocusHandlerAndOpensWeChatOrQq() throws Exception {
        File file = new File(host.app.getFilesDir(), "saved.aac");
        Files.write(file.toPath(), VOICE);
        new VoiceHistoryManager(host.app).addHistory(new VoiceHistoryBean("saved.aac", file.getPath(), "变声录音", 1000));
        installLauncher("com.tencent.mm");
        launch();
        host.click("历史记录");

        historyRow(0, R.id.btn_send_wechat).performClick();
        host.run(100);
        // The newest outside intent targets the launcher registered above.
        assertEquals("com.tencent.mm", host.outside.get(host.outside.size() - 1).getComponent().getPackageName());
        assertEquals("请在微信中按住说话发送语音", ShadowToast.getTextOfLatestToast());
        AudioManager.OnAudioFocusChangeListener focus = focusTakenByAnotherApp();
        // One focus loss after the send plays the file once; the later GAIN and second loss play
        // nothing.
        assertTrue(playedFile(file)); // played into WeChat's recording, once
        played.clear();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playedFile(file));

        int opened = host.outside.size();
        historyRow(0, R.id.btn_send_qq).performClick();
        // With no launcher for that button's packages, only a toast shows and no intent is sent.
        assertEquals("未安装QQ，请先安装QQ应用", ShadowToast.getTextOfLatestToast());
        assertEquals(opened, host.outside.size());
        // A launcher for this second package is enough for the same button.
        installLauncher("com.tencent.tim");
        historyRow(0, R.id.btn_send_qq).performClick();
        host.run(100);
        assertEquals("com.tencent.tim", host.outside.get(host.outside.size() - 1).getComponent().getPackageName());
    }

    @Test
    public void microphonePermissionIsAskedBeforeRecording() throws Exception {
        host.logIn("test", "123456");
        launch();
        // SoundService is not started until permission is granted.
        assertFalse(host.services.containsKey(SoundService.class.getName()));
        assertFalse(record(VOICE, 0));
        assertTrue(host.texts().contains("您现在使用变声器，需要申请录音、内部存储等权限，请点击同意授予权限。"));
        host.click("同意");
        // Pressing 同意 makes the activity request permissions with code 123, including
        // RECORD_AUDIO.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        // the system prompt: the user allows everything
        shadowOf(host.app).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads
        // as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // Called directly, since the shadow does not deliver the permission result by itself.
        act.onRequestPermissionsResult(123, asked.requestedPermissions, granted);
        host.run(100);
        assertEquals("所有权限授予成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.services.containsKey(SoundService.class.getName()));
        assertTrue(record(VOICE, 0));
        changedAndPlayed();
    }

    @Test
    public void loggedOutRecordGoesToLogin() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        touch(MotionEvent.ACTION_DOWN, 0);
        // Logged out, the press starts no recording and the screen goes to the login page.
        assertFalse(host.speak(VOICE));
        host.run(100);
        assertTrue(host.top() instanceof SmsLoginActivity);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonVipPastThreeUsesMeetsTheAdGateAndVipNeedsTheOverlayInstead() throws Exception {
        host.logIn("test", "123456");
        // A count of 3, written before launch, means the free tries are used up.
        SharePreferenceUtils.put(host.app, "voice_trial_count", 3);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        assertTrue(host.texts().contains("试用次数已用完"));
        assertFalse(record(VOICE, 0));
        assertTrue(host.texts().contains("观看一段视频广告，即可免费使用一次录音变声"));
        host.click("取消");

        // an unlock earned earlier (a rewarded ad) pays for one more use
        host.app.getSharedPreferences("ad_unlock_prefs", Context.MODE_PRIVATE).edit().putInt("available_unlocks", 1).commit();
        // One stored unlock pays for exactly one recording; afterwards it is 0, and -1 as the
        // default tells a missing key apart.
        assertTrue(record(VOICE, 0));
        changedAndPlayed();
        assertEquals(0, host.app.getSharedPreferences("ad_unlock_prefs", Context.MODE_PRIVATE).getInt("available_unlocks", -1));

        // This phone number logs in an admin account, which the screen treats as VIP.
        host.logInByPhone("13800000001"); // an admin: VIP
        // VIP without overlay permission is refused and sent to the overlay settings screen.
        assertFalse(record(VOICE, 0));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.outside.get(host.outside.size() - 1).getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(record(VOICE, 0));
        changedAndPlayed();
        // Started at 3, the stored count ends at 4 after the two successful changes made in this
        // test.
        assertEquals(4, SharePreferenceUtils.get(host.app, "voice_trial_count", 0));
    }

    @Test
    public void unmoderatedResultIsNeitherPlayedNorSaved() throws Exception {
        host.logIn("test", "123456");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        assertTrue(record(VOICE, 0));
        changedAndPlayed();
        // The flag is set once the first result passes moderation.
        assertTrue(act.isAudioModerationPassed);

        // A new take, even a cancelled one, resets the flag to false.
        assertTrue(record(VOICE, -300)); // a new take, cancelled: the moderation starts over
        assertFalse(act.isAudioModerationPassed);
        host.click("保存");
        assertEquals("音频正在审核中或未通过审核，暂时无法保存", ShadowToast.getTextOfLatestToast());
        // The refused save creates no saved_recordings directory.
        assertFalse(new File(host.app.getFilesDir(), "saved_recordings").exists());

        File before = act.successFile;
        ((RecyclerView) act.findViewById(R.id.rv)).getChildAt(1).performClick(); // 琪琪: the kept recording is changed again
        // This compares references: it waits for a new result object, not for different content.
        assertTrue(host.runUntil(() -> act.successFile != before, 15000));
        host.run(2000);
        // After 2 s the new result has still not played, because moderation has not passed.
        assertFalse(playedFile(act.successFile));
    }

    @Test
    public void recordingWithNoCharacterWaitsForOneToBePicked() throws Exception {
        host.logIn("test", "123456");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The cache holds the live list stamped with the current time, so the screen can show it
        // while offline.
        host.app.getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE).edit()
                .putString("cached_voice_list", new String(get("http://127.0.0.1:9081/getVoiceList"), java.nio.charset.StandardCharsets.UTF_8))
                .putLong("cache_time", System.currentTimeMillis()).commit();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false); // offline: the cached list shows, nothing is selected
        launch();
        assertTrue(host.texts().contains("琪琪"));
        assertNull(act.mSelectBean);

        assertTrue(record(VOICE, 0));
        host.run(3000);
        // The take is kept on disk but not changed, because no character is selected.
        assertTrue(act.recordFile.exists());
        assertNull(act.successFile);

        shadowOf(cm).setDefaultNetworkActive(true);
        ((RecyclerView) act.findViewById(R.id.rv)).getChildAt(1).performClick();
        // Picking a character starts the change of the kept recording; no new take is needed.
        assertEquals("kiki", act.mSelectBean.getNick());
        assertArrayEquals(VOICE, Files.readAllBytes(changedAndPlayed().toPath()));
    }

    @Test
    public void failedChangeIsNotCountedAndTheNextOneWorks() throws Exception {
        host.logIn("test", "123456");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // Empty audio still starts a recording, but the server refuses the change.
        assertTrue(record(new byte[0], 0)); // the microphone gave nothing: the server refuses it
        assertTrue(host.runUntil(() -> ShadowToast.showedToast("网络错误，变声失败"), 15000));
        // The progress dialog closes on failure as well.
        assertFalse(act.dialog.isShowing());
        assertNull(act.successFile);
        // Still 3 left: a failed change is not counted.
        assertTrue(host.texts().contains("剩余试用次数：3次"));

        assertTrue(record(VOICE, 0));
        assertArrayEquals(VOICE, Files.readAllBytes(changedAndPlayed().toPath()));
    }
}
