package com.example.zuizhongban.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.ad.AdUnlockManager;
import com.example.zuizhongban.util.SharePreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import stubserver.StubServer;

/** J16 daily sign-in for VIP: the 签到领会员 page, the start-up sign-in dialog and its snooze. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        StubServer.setConfig("versionCode", "109"); // no app update on offer: the start-up chain is sign-in → VIP offer
        SharePreferenceUtils.put(host.app, "fi", true);
        host.logIn("test", "123456");
    }

    /** launches the app and waits for the start-up sign-in dialog */
    private boolean launchToSignInDialog() {
        host.launch();
        return host.runUntil(() -> host.texts().contains("今日不再弹出"), 15000);
    }

    private void closeOffer() {
        host.runUntil(() -> host.texts().contains("开通VIP会员"), 5000);
        host.dialogs().get(host.dialogs().size() - 1).findViewById(R.id.iv_close).performClick();
    }

    @Test
    public void signInPageChecksInShowsTheStreakAndTheRewardMakesTheUserVip() {
        LocalDate day = LocalDate.of(2031, 5, 10);
        StubServer.setToday(day);
        assertTrue(launchToSignInDialog());
        host.click("稍后");
        closeOffer();
        host.click("我的");
        host.click("签到领会员");
        assertTrue(host.top() instanceof SignInVipActivity);
        host.runUntil(() -> host.texts().contains("完成以上两项任务即可获得今日有效签到"), 5000);
        assertTrue(host.settle()); // both loads of the status (create, resume) have answered
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("0", "还差 30 天达成目标", "立即签到")));

        host.click("立即签到");
        assertTrue(host.runUntil(() -> host.texts().containsAll(
                java.util.Arrays.asList("还差一次变声即可完成今日有效签到", "已完成", "已签到")), 5000));
        assertEquals("签到成功!", ShadowToast.getTextOfLatestToast());

        // a voice change today is reported as the voice-change code reports it; that completes the day
        SignInVipManager.onVoiceChangeSucceeded(host.top(), "main");
        assertTrue(host.settle());
        assertEquals("✅ 今日有效签到已完成，获得1次免费变声机会！", ShadowToast.getTextOfLatestToast());
        assertTrue(AdUnlockManager.hasAvailableUnlock(host.app));
        host.click("刷新");
        host.runUntil(() -> host.texts().contains("今日有效签到已完成 !"), 5000);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("1", "还差 29 天达成目标", "今日已完成")));

        // the next day completes a streak of two, the target the server now sets: it grants VIP
        StubServer.setConfig("streakTarget", "2");
        StubServer.setToday(day.plusDays(1));
        host.click("刷新");
        assertTrue(host.settle());
        host.click("立即签到");
        assertTrue(host.settle());
        SignInVipManager.onVoiceChangeSucceeded(host.top(), "main");
        assertTrue(host.settle());
        assertTrue(ShadowToast.showedToast("🎁 已发放30天会员奖励"));
        assertEquals(1, MyApplication.mUserData.vip);
        assertEquals("2099-12-31 23:59:59", MyApplication.mUserData.vip_date);
        assertTrue(((String) SharePreferenceUtils.get(host.app, "user", "")).contains("\"vip\":1"));
        host.click("刷新");
        host.runUntil(() -> host.texts().contains("已达成目标!"), 5000);
        assertTrue(host.texts().contains("2"));
    }

    @Test
    public void startupDialogChecksInAndIsSnoozedForTheDay() {
        assertTrue(launchToSignInDialog());
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("已连续有效签到 0/30 天", "今日：未签到（先点“立即签到”）")));
        host.click("立即签到");
        host.runUntil(() -> host.texts().contains("去变声完成任务"), 5000);
        assertTrue(host.texts().contains("今日：已签到，还差一次变声即可完成"));
        host.click("今日不再弹出");
        host.click("稍后");
        closeOffer(); // the chain goes on

        // a new login clears the day's "shown" mark, as the login code does; the snooze still holds today
        SignInVipManager.clearDailyShownOnLogin(host.app, MyApplication.mUserData);
        host.top().finish();
        host.launch();
        host.run(6000);
        assertFalse(host.texts().contains("今日不再弹出"));

        StubServer.setToday(LocalDate.now().plusDays(1));
        host.top().finish();
        assertTrue(launchToSignInDialog());
        host.click("稍后");
    }
}
