/*
 * Covers the app's start under Robolectric: the first-launch consent dialog, the splash's wait
 * before MainTabActivity, the voice character list and its one-hour cache, the dialogs shown after
 * start, and exiting with back. Each test gets a fresh AppHost after the server is started. Some
 * tests then seed preferences, the voice cache, a logged-in user or the clock before launching.
 * They check the top activity, its texts, toasts, MainTabActivity.mSelectBean and the media
 * player's data source.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.ad.TTAdManagerHolder;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.SharePreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

/** The start (J1, J2, J3, J4, J19): privacy consent, the main screen, the voice characters, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        host = new AppHost();
    }

    /**
     * Returns false when the flag was never written. The cast fails if another type is stored
     * under that key.
     */
    private boolean consented() {
        return (Boolean) SharePreferenceUtils.get(host.app, "fi", false);
    }

    @Test
    public void firstLaunchAsksForConsentAndCancelClosesTheApp() {
        Activity splash = host.launch();
        assertTrue(host.texts().contains("同意"));
        host.click("不同意");
        assertTrue(splash.isFinishing());
        host.run(5000);
        // After 不同意 and 5 s of looper time, no activity is left on top.
        assertEquals(null, host.top());
        assertFalse(consented());
    }

    @Test
    public void agreeingOpensTheMainScreenAfterTheSplashAndIsRemembered() throws Exception {
        long start = System.currentTimeMillis();
        host.launch();
        host.click("同意");
        assertTrue(consented());
        // the splash counts wall-clock time, so the wait runs in step with it
        while (!(host.top() instanceof MainTabActivity) && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(50);
            host.run(50);
        }
        assertTrue(host.top() instanceof MainTabActivity);
        // At least 3 s of real time separate the launch from the main screen. The 10 s in the loop
        // above only caps the wait.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        host.run(1000);
        assertTrue(host.texts().containsAll(Arrays.asList("首页", "教程", "语音包", "我的", "韵儿", "已选")));

        // A second launch within the same test shows no consent prompt, because the agreement was
        // stored.
        host.launch();
        assertFalse(host.texts().contains("同意"));
    }

    @Test
    public void splashThatTimedOutBeforeItsAdLoadedDoesNotHoldUpTheNextStart() {
        // a fresh process: the ad SDK is set up when the splash asks for its first ad
        ReflectionHelpers.setStaticField(TTAdManagerHolder.class, "hasInit", false);
        host.launch();
        host.dialogs().get(0).findViewById(R.id.tv_confirm).performClick();
        // the phone stalls: the splash's 10 s limit passes before the ad SDK's start has reported back
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // The next start must also reach the main screen within 5 s, so an ad setup still pending
        // from the first start must not hold it up.
        assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 5000));

        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 5000));
    }

    @Test
    public void mainScreenRestoresTheUserAndPicksAndPlaysCharacters() throws Exception {
        SharePreferenceUtils.put(host.app, "fi", true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The server's nick is kept, and the stored copy is then given an old nick. After launch,
        // mUserData.nick must equal the server's nick again, showing the start refreshes the user.
        String nick = host.logIn("test", "123456").nick;
        MyApplication.mUserData.nick = "旧昵称";
        MyApplication.saveUserDataToLocal(host.app);
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can start playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        host.launch();
        host.run(4000);
        MainTabActivity main = host.top(MainTabActivity.class);
        assertEquals(nick, MyApplication.mUserData.nick);
        assertEquals("韵儿", main.mSelectBean.getName());

        host.tap("琪琪");
        assertEquals("琪琪", main.mSelectBean.getName());

        host.click("试听");
        // SoundService is taken from the services AppHost records. Its private mediaPlayer field
        // is read by reflection to check that 琪琪's sample URL is playing.
        SoundService sound = (SoundService) host.services.get(SoundService.class.getName()).get();
        MediaPlayer player = ReflectionHelpers.getField(sound, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9081/res/girl/hello.wav"), shadowOf(player).getDataSource());

        host.tap("我的");
        // In MainTabActivity 我的 is page index 2 of vp_main; in MangerActivity the same tab is
        // index 1.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vp_main)).getCurrentItem());
    }

    @Test
    public void startupDialogsFollowOneAnother() throws Exception {
        SharePreferenceUtils.put(host.app, "fi", true);
        host.logIn("test", "123456");
        host.launch();
        host.run(6000);
        // The dialogs come one after another: 稍后 brings up the update dialog, 稍后再说 brings up the
        // VIP offer, and only that one remains open.
        host.click("稍后");
        assertTrue(host.runUntil(() -> host.texts().contains("发现新版本"), 3000));
        host.click("稍后再说");
        assertTrue(host.runUntil(() -> host.texts().contains("立即开通VIP"), 3000));
        assertEquals(1, host.dialogs().size());
    }

    @Test
    public void voiceListCacheHoldsForAnHourAndTheDefaultIsYuner() {
        SharedPreferences cache = host.app.getSharedPreferences("voice_list_cache", 0);
        String cached = "[{\"name\":\"缓存角色\",\"nick\":\"c\"},{\"name\":\"韵儿\",\"nick\":\"adxj\"}]";
        // cache_time is set to now, so the cached list is fresh and is shown without asking the
        // server.
        cache.edit().putString("cached_voice_list", cached).putLong("cache_time", System.currentTimeMillis()).commit();
        MainTabActivity main = (MainTabActivity) host.start(new Intent(host.app, MainTabActivity.class));
        assertTrue(host.texts().contains("缓存角色"));

        // 61 minutes is past the one-hour limit. The next start therefore ignores the cache, shows
        // the server's list with 韵儿 selected, and overwrites the cache with that list.
        cache.edit().putLong("cache_time", System.currentTimeMillis() - 61 * 60 * 1000L).commit();
        main.finish();
        host.run(100);
        main = (MainTabActivity) host.start(new Intent(host.app, MainTabActivity.class));
        assertFalse(host.texts().contains("缓存角色"));
        host.run(1500);
        assertTrue(host.texts().contains("琪琪"));
        assertEquals("韵儿", main.mSelectBean.getName());
        assertNotNull(cache.getString("cached_voice_list", null));
        assertFalse(cache.getString("cached_voice_list", "").contains("缓存角色"));
    }

    @Test
    public void backTwiceExits() {
        SharePreferenceUtils.put(host.app, "fi", true);
        MainTabActivity main = (MainTabActivity) host.start(new Intent(host.app, MainTabActivity.class));
        host.run(500);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // The second back press calls System.exit. This manager permits every other check but
        // throws in checkExit, so the test JVM stays alive, and finally restores the previous
        // manager. Since the try has no catch, the test passes only if that exception does not
        // escape onBackPressed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.getOnBackPressedDispatcher().onBackPressed();
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
    }
}
