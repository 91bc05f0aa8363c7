/*
 * Tests the voice pack screens end to end. Each test launches the app through AppHost, opens the
 * overlay from the main screen's ll_voice_pack button, then reads and clicks Compose texts,
 * waiting on them with runUntil. Every MediaPlayer source is recorded in played, so plays() can
 * count how often a stream URL under SERVER was opened. State shared between screens lives in
 * FavoriteManager, in VoicePackCacheManager with its voice_pack_cache timestamp, and in
 * vip_limit_prefs; several tests write these directly before opening a screen. The later tests
 * check the rules: cache age, retries, sort orders, URL building and daily limits.
 */
package com.example.zuizhongban.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.util.SharePreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J12 voice packs: the overlay that the main screen's 语音包 button opens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoicePackTest {
    /**
     * Base URL of the voice pack server. plays() and file() build stream URLs from it, so they
     * must match the app's URLs string for string.
     */
    private static final String SERVER = "http://127.0.0.1:6602/";
    private AppHost host;
    /**
     * Every data source any media player received during the test, in order, filled by the
     * provider set in setUp.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        host = new AppHost();
        // A 60 s duration keeps a started clip playing, so the pause label stays up while the test
        // looks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        SharePreferenceUtils.put(host.app, "fi", true);
    }

    private void openVoicePacks(String shown) {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 8000));
        host.top().findViewById(R.id.ll_voice_pack).performClick();
        waitFor(shown);
    }

    private void waitFor(String text) {
        // Waits up to 60 s of simulated time; on failure the message lists every Compose text then
        // on screen.
        assertTrue(text + " not in " + host.composeTexts(), host.runUntil(() -> host.composeTexts().contains(text), 60000));
    }

    private boolean shows(String text) {
        return host.composeTexts().contains(text);
    }

    /**
     * Goes through the activity's OnBackPressedDispatcher so Compose back handlers run, one screen
     * level per call, then lets 500 ms pass.
     */
    private void back() {
        ((ComponentActivity) host.top()).getOnBackPressedDispatcher().onBackPressed();
        host.run(500);
    }

    private int plays(String pack, String file) {
        // Counts exact DataSource matches, so a URL built any other way, such as with an unencoded
        // space, counts as zero.
        return java.util.Collections.frequency(played, DataSource.toDataSource(SERVER + "stream/" + pack + "/" + file));
    }

    private static VoiceFile file(String pack, String name, String streamUrl) {
        return new VoiceFile(name, pack + "/" + name, 5800, SERVER + "voice/" + pack + "/" + name, streamUrl);
    }

    /**
     * Caches one empty pack with id cached, then backdates the shared cache_timestamp by
     * ageMillis; commit() writes synchronously, so the next load already sees that age.
     */
    private static void cache(String displayName, long ageMillis) {
        VoicePackCacheManager.Companion.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .cacheVoicePacks(Arrays.asList(new VoicePack("cached", displayName, null, new ArrayList<>(), 0, 0, 0.0)));
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("voice_pack_cache", 0).edit()
                .putLong("cache_timestamp", System.currentTimeMillis() - ageMillis).commit();
    }

    @Test
    public void listShowsCachedPacksRefreshesFromServerChecksHealthAndOpensMainTabs() {
        // An age-0 cache is shown on open instead of the server list; 刷新 then replaces it with the
        // server's two packs.
        cache("缓存包", 0);
        openVoicePacks("缓存包");
        assertFalse(shows("少女音"));

        host.composeClick("刷新");
        waitFor("少女音");
        assertTrue(shows("大叔音"));
        assertFalse(shows("缓存包"));
        assertTrue(shows("共 2 个语音包 · 5 个语音"));

        host.composeClick("健康检测");
        // 健康检测 runs four checks against the server; 确定 closes the result.
        waitFor("诊断完成: 4/4 项测试通过");
        assertTrue(shows("服务器状态正常: ok"));
        host.composeClick("确定");
        assertFalse(shows("诊断完成: 4/4 项测试通过"));

        // Choosing a main tab from the overlay closes it and moves the main ViewPager to page 2.
        host.composeClick("我的");
        assertFalse(VoicePackOverlayHelper.isVoicePackOverlayShowing());
        assertEquals(2, ((ViewPager) host.top().findViewById(R.id.vp_main)).getCurrentItem());
    }

    @Test
    public void packDetailPlaysAndPausesAStreamedFileAndBackClosesEachLevel() throws Exception {
        host.logIn("test", "123456");
        openVoicePacks("少女音");
        host.composeClick("少女音");
        waitFor("hello.wav");
        assertTrue(shows("3 个语音 · 已收藏 0 个"));

        // One play opens girl/hello.wav once from its stream URL; pause removes the now-playing
        // line and brings back the play label.
        host.composeClick("播放");
        waitFor("正在播放：hello.wav");
        assertEquals(1, plays("girl", "hello.wav"));
        host.composeClick("暂停");
        assertFalse(shows("正在播放：hello.wav"));
        assertTrue(shows("播放"));

        // The first back returns from the detail to the list, and the second closes the overlay.
        back();
        assertTrue(shows("大叔音"));
        back();
        assertFalse(VoicePackOverlayHelper.isVoicePackOverlayShowing());
        assertFalse(shows("大叔音"));
        assertTrue(host.top() instanceof MainTabActivity);
    }

    @Test
    public void favouriteFromDetailIsListedOnTheFavouritesScreen() throws Exception {
        host.logIn("test", "123456");
        openVoicePacks("少女音");
        host.composeClick("少女音");
        waitFor("hello.wav");
        // The favourite switches to the undo label and raises the pack's favourite count, and it
        // is then listed with its pack name and a play count of 0.
        host.composeClick("收藏");
        assertTrue(shows("取消收藏"));
        assertTrue(shows("3 个语音 · 已收藏 1 个"));

        back();
        host.composeClick("查看收藏");
        waitFor("我的收藏");
        assertTrue(shows("hello.wav"));
        assertTrue(shows("少女音 · 播放0次"));
    }

    @Test
    public void loggedOutFavouriteOpensLoginAndAddsNothing() {
        openVoicePacks("少女音");
        host.composeClick("少女音");
        waitFor("hello.wav");
        // Logged out, 收藏 shows a login toast, opens SmsLoginActivity and leaves the favourites
        // empty.
        host.composeClick("收藏");
        assertEquals("请先登录后再使用收藏功能", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SmsLoginActivity);
        assertTrue(FavoriteManager.Companion.getInstance(host.app).getFavorites().getValue().isEmpty());
    }

    @Test
    public void searchFindsFilesAcrossPacksOrWithinOnePackAndShowsWhenNothingMatches() throws Exception {
        host.logIn("test", "123456");
        openVoicePacks("少女音");
        // Typing on the list searches every pack, labelling each result with its pack and size.
        // Playing a result streams it, no match shows the empty text, and clearing the query
        // restores the list.
        host.composeType("hello");
        waitFor("大叔音 · 8.8 KB");
        assertTrue(shows("少女音 · 5.7 KB"));
        host.composeClick("播放");
        assertEquals(1, plays("girl", "hello.wav"));
        host.composeType("zzz");
        waitFor("没有找到相关语音");
        host.composeType("");
        waitFor("大叔音");

        // Inside a pack the search runs on 搜索 and covers only that pack, so the uncle result stays
        // hidden.
        host.composeClick("少女音");
        waitFor("hello.wav");
        host.composeType("hello");
        host.composeClick("搜索");
        waitFor("少女音 · 5.7 KB");
        assertFalse(shows("大叔音 · 8.8 KB"));
        host.composeType("zzz");
        host.composeClick("搜索");
        waitFor("没有找到相关语音");
        host.composeType("");
        waitFor("5.7 KB");
        assertFalse(shows("没有找到相关语音"));
    }

    @Test
    public void shareCardSendsTheFileToWechatOnceADayAndTellsWhenQqIsMissing() throws Exception {
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
        host.logIn("test", "123456");
        openVoicePacks("少女音");
        host.composeClick("少女音");
        waitFor("hello.wav");

        host.composeClick("分享");
        assertTrue(shows("分享「hello.wav」"));
        // Choosing the option whose app is not installed ends in a toast and closes the share
        // card.
        host.composeClick("QQ");
        assertTrue(host.runUntil(() -> "未安装QQ，请先安装QQ应用".equals(ShadowToast.getTextOfLatestToast()), 60000));
        assertFalse(shows("分享「hello.wav」"));

        host.composeClick("分享");
        host.composeClick("微信");
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 60000));
        assertEquals(wechat, host.outside.get(0).getComponent());
        assertEquals("请在微信中按住说话发送语音", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(host.app.getCacheDir(), "voice_pack/girl_hello.wav").length() > 0);

        // A second send on the same day is refused for this non-VIP user, and no further intent
        // leaves the app.
        host.composeClick("分享");
        host.composeClick("微信");
        assertEquals("非VIP用户每日只能发送1次音频，请升级VIP享受无限制体验", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.outside.size());
    }

    @Test
    public void favouritesScreenSearchesPlaysSharesAndBatchDeletes() throws Exception {
        // (its sort menu is a popup whose layout never settles under Robolectric: the orders are checked below)
        FavoriteManager favorites = FavoriteManager.Companion.getInstance(host.app);
        // Both favourites are added before login; morning.wav, added last, must be listed first.
        favorites.addToFavorites("uncle", "大叔音", file("uncle", "bye.wav", SERVER + "stream/uncle/bye.wav"));
        favorites.addToFavorites("girl", "少女音", file("girl", "morning.wav", SERVER + "stream/girl/morning.wav"));
        host.logIn("test", "123456");
        openVoicePacks("少女音");
        host.composeClick("查看收藏");
        waitFor("我的收藏");
        List<String> texts = host.composeTexts();
        assertTrue(texts.indexOf("morning.wav") >= 0 && texts.indexOf("morning.wav") < texts.indexOf("bye.wav"));

        // The query matches the pack name, so only morning.wav remains, and one play raises its
        // shown play count to 1.
        host.composeClick("搜索");
        host.composeType("少女");
        assertFalse(shows("bye.wav"));
        host.composeClick("播放");
        host.run(1500);
        assertEquals(1, plays("girl", "morning.wav"));
        assertTrue(shows("暂停"));
        assertTrue(shows("少女音 · 播放1次"));

        host.composeClick("分享");
        assertTrue(shows("分享「morning.wav」"));
        host.composeClick("取消");
        assertFalse(shows("分享「morning.wav」"));

        host.composeType("");
        // Batch mode selects both and deletes them, emptying the manager as well as the screen.
        host.composeClick("批量操作");
        host.composeClick("全选");
        assertTrue(shows("已选择 2 项"));
        host.composeClick("删除选中");
        assertTrue(shows("还没有收藏的音频"));
        assertEquals(0, favorites.getFavorites().getValue().size());
    }

    @Test
    public void voicePackActivityShowsTheListWithoutMainTabsAndBackLeavesIt() {
        // Started on its own, VoicePackActivity shows no main tab labels and no back label. Back
        // from a detail returns to the list, and back from the list leaves the activity.
        host.start(new Intent(host.app, VoicePackActivity.class));
        waitFor("少女音");
        assertFalse(shows("首页"));
        assertFalse(shows("返回"));
        host.composeClick("大叔音");
        waitFor("bye.wav");
        back();
        assertTrue(shows("少女音"));
        back();
        assertTrue(host.top() == null || !(host.top() instanceof VoicePackActivity));
    }

    // ---- rules ----

    @Test
    public void packListCacheServesForTwoHoursAndDetailsShareItsAge() {
        // A 110-minute-old cache is still served on open. At 130 minutes the overlay loads the
        // server list instead, so the limit lies between the two.
        cache("缓存包", 110 * 60 * 1000L);
        openVoicePacks("缓存包");
        back();
        cache("缓存包", 130 * 60 * 1000L);
        host.top().findViewById(R.id.ll_voice_pack).performClick();
        waitFor("少女音");
        assertFalse(shows("缓存包"));
        host.composeClick("少女音");
        waitFor("hello.wav");
        // A detail loaded from the server is cached, but backdating the shared cache_timestamp to
        // 130 minutes makes the detail lookup return null as well.
        assertTrue(VoicePackCacheManager.Companion.getInstance(host.app).getCachedVoicePackDetail("girl") != null);
        host.app.getSharedPreferences("voice_pack_cache", 0).edit()
                .putLong("cache_timestamp", System.currentTimeMillis() - 130 * 60 * 1000L).commit();
        assertEquals(null, VoicePackCacheManager.Companion.getInstance(host.app).getCachedVoicePackDetail("girl"));
    }

    @Test
    public void failedLoadsAreTriedThreeTimesThenFallBackToTheCacheOrOfferRetry() {
        try {
            // nothing answers there
            System.setProperty("zuizhongban.server", "127.0.0.2");
            // The list ends on the retry offer and the connection-failure text, after three logged
            // failed tries.
            openVoicePacks("重试");
            assertTrue(host.composeTexts().toString().contains("网络连接失败，请检查网络连接: "));
            assertEquals(3, failedTries());

            // With a fresh cache saved, 重试 shows it, and a refresh after a newer cache shows that
            // one. Between them they add three more failed tries, six in all, and the retry offer
            // is gone.
            cache("缓存包", 0);
            host.composeClick("重试");
            waitFor("缓存包");
            cache("新缓存", 0);
            host.composeClick("刷新");
            waitFor("新缓存");
            assertEquals(6, failedTries());
            assertFalse(shows("重试"));
        } finally {
            // Restores the server host so later tests in the same JVM reach the server.
            System.setProperty("zuizhongban.server", "127.0.0.1");
        }
    }

    /**
     * Counts the VoicePackRepo log lines that start with the failed-request text, one per failed
     * try.
     */
    private static int failedTries() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoicePackRepo")) {
            n += item.msg.startsWith("网络请求失败 (尝试") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void favouriteIdsJoinPackAndFileAndTheScreensSortOrdersAndSearchHold() {
        FavoriteManager m = FavoriteManager.Companion.getInstance(host.app);
        // Ids join pack and file with ::. A second add of girl/a.wav returns false, and isFavorite
        // needs both pack and file to match.
        m.addToFavorites("uncle", "大叔音", file("uncle", "b.wav", ""));
        m.addToFavorites("girl", "少女音", file("girl", "c.wav", ""));
        m.addToFavorites("girl", "少女音", file("girl", "a.wav", ""));
        assertFalse(m.addToFavorites("girl", "少女音", file("girl", "a.wav", "")));
        assertTrue(m.isFavorite("girl", "a.wav"));
        assertFalse(m.isFavorite("uncle", "a.wav"));
        // b.wav is played twice and c.wav once, which makes b.wav the most played.
        m.updatePlayCount("uncle::b.wav");
        m.updatePlayCount("uncle::b.wav");
        m.updatePlayCount("girl::c.wav");
        assertEquals("uncle::b.wav", m.getStats().getValue().getMostPlayedId());

        FavoriteViewModel vm = new FavoriteViewModel(m);
        // RECENT_FIRST reverses the adding order, and the name orders sort a, b, c by file name.
        // MOST_PLAYED follows the counts 2, 1, 0. PACK_GROUPED puts the uncle pack first, then
        // girl's files with a before c.
        String[][] orders = {
                {"RECENT_FIRST", "girl::a.wav", "girl::c.wav", "uncle::b.wav"},
                {"NAME_ASC", "girl::a.wav", "uncle::b.wav", "girl::c.wav"},
                {"NAME_DESC", "girl::c.wav", "uncle::b.wav", "girl::a.wav"},
                {"MOST_PLAYED", "uncle::b.wav", "girl::c.wav", "girl::a.wav"},
                {"PACK_GROUPED", "uncle::b.wav", "girl::a.wav", "girl::c.wav"}};
        for (String[] o : orders) {
            vm.updateSortOrder(FavoriteSortOrder.valueOf(o[0]));
            // 50 ms lets the view model publish the new filtered list before it is read.
            host.run(50);
            assertEquals(o[0], Arrays.asList(o).subList(1, 4), ids(vm.getUiState().getValue().getFilteredFavorites()));
        }

        // Toggling an existing favourite removes it and returns false, leaving 2 of the 3.
        assertFalse(m.toggleFavorite("girl", "少女音", file("girl", "a.wav", "")));
        assertEquals(2, m.getStats().getValue().getTotalFavorites());
    }

    private static List<String> ids(List<FavoriteVoice> list) {
        List<String> out = new ArrayList<>();
        for (FavoriteVoice f : list) {
            out.add(f.getId());
        }
        return out;
    }

    @Test
    public void favouriteWithARelativeStreamUrlPlaysFromTheVoicePackServer() throws Exception {
        // A stream URL starting with / is resolved against the voice pack server, so the player
        // receives SERVER + stream/uncle/bye.wav.
        playFavouriteBye("/stream/uncle/bye.wav");
        assertEquals(1, plays("uncle", "bye.wav"));
        assertTrue(shows("暂停"));
    }

    @Test
    public void aFavouriteThatFailsToPlayShowsWhy() throws Exception {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // An error 100 ms into playback, well inside the 1.5 s the helper waits, must bring up the
        // failure text.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        playFavouriteBye(SERVER + "stream/uncle/bye.wav");
        assertTrue(host.composeTexts().toString(), shows("播放失败，请检查网络连接"));
    }

    /** the uncle pack's bye.wav, a favourite with the given stream URL, played from the favourites screen by a logged-in user */
    private void playFavouriteBye(String streamUrl) throws Exception {
        // Added before login, so the favourites screen lists it when opened; the final 1.5 s lets
        // playback start.
        FavoriteManager.Companion.getInstance(host.app).addToFavorites("uncle", "大叔音", file("uncle", "bye.wav", streamUrl));
        host.logIn("test", "123456");
        openVoicePacks("少女音");
        host.composeClick("查看收藏");
        waitFor("bye.wav");
        host.composeClick("播放");
        host.run(1500);
    }

    @Test
    public void aFileNameWithASpaceStreamsFromItsPathSegment() throws Exception {
        cache("缓存包", 0);
        // The cached detail for the cached pack holds one file whose name has a space. Playing it
        // must request good%20night.wav, the name encoded as a path segment.
        VoicePackCacheManager.Companion.getInstance(host.app).cacheVoicePackDetail("cached", new VoicePack("cached", "缓存包", null,
                Arrays.asList(file("cached", "good night.wav", "")), 1, 5800, 0.0));
        host.logIn("test", "123456");
        openVoicePacks("缓存包");
        host.composeClick("缓存包");
        waitFor("good night.wav");
        host.composeClick("播放");
        waitFor("暂停");
        assertEquals(1, plays("cached", "good%20night.wav"));
    }

    @Test
    public void testHelperAnswersJavaCallersOnTheMainThread() {
        // Each of the four helpers answers once through these callbacks. Every answer, failures
        // included, records whether it ran on the main looper, so only the thread is checked.
        VoicePackRepository repository = new VoicePackRepository(host.app);
        Answers answers = new Answers();
        VoicePackTestHelper.testHealth(repository, answers);
        VoicePackTestHelper.testVoicePacks(repository, answers);
        VoicePackTestHelper.testSearch(repository, "hello", answers);
        VoicePackTestHelper.testStats(repository, answers);
        assertTrue(host.runUntil(() -> answers.onMain.size() == 4, 60000));
        assertEquals(Arrays.asList(true, true, true, true), answers.onMain);
    }

    /** A Java caller of VoicePackTestHelper: notes whether each answer came on the main thread, where it could show it. */
    private static class Answers implements VoicePackTestHelper.TestCallback, VoicePackTestHelper.VoicePacksCallback,
            VoicePackTestHelper.SearchCallback, VoicePackTestHelper.StatsCallback {
        /**
         * Synchronized, since answers may be added from threads other than the one reading the
         * list.
         */
        final List<Boolean> onMain = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSuccess(String message) {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        }

        @Override
        public void onSuccess(int count, String details) {
            // Both answer shapes feed the same record.
            onSuccess(details);
        }

        @Override
        public void onFailure(String error) {
            onSuccess(error);
        }
    }

    @Test
    public void playsNeedALoginAndNonVipUsersGetThreeADay() throws Exception {
        openVoicePacks("少女音");
        host.composeClick("少女音");
        waitFor("hello.wav");
        // Logged out, play is refused with a login toast, and no source reaches the player.
        host.composeClick("播放");
        assertEquals("请先登录后再使用语音播放功能", ShadowToast.getTextOfLatestToast());
        assertEquals(0, plays("girl", "hello.wav"));

        host.logIn("test", "123456");
        // A non-VIP user gets three plays. The fourth is refused, and the count stays at 3.
        for (int i = 0; i < 3; i++) {
            host.composeClick("播放");
            waitFor("暂停");
            host.composeClick("暂停");
        }
        host.composeClick("播放");
        assertEquals("非VIP用户每日只能播放3次音频，请升级VIP享受无限制体验", ShadowToast.getTextOfLatestToast());
        assertEquals(3, plays("girl", "hello.wav"));

        // Setting the stored reset date to a past day makes the next play count as a new day, so
        // it plays again.
        host.app.getSharedPreferences("vip_limit_prefs", 0).edit().putString("last_reset_date", "2000-01-01").commit();
        host.composeClick("播放");
        waitFor("暂停");
    }
}
