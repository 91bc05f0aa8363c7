package com.example.zuizhongban.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.util.DialogCooldownManager;
import com.example.zuizhongban.util.SharePreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J15 the ad unlock: after the free tries a non-VIP is offered a rewarded ad or VIP; a reward unlocks one use. */
@RunWith(RobolectricTestRunner.class)
public class AdUnlockTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        StubServer.setConfig("versionCode", "109"); // no app update on offer: the start-up chain is sign-in → VIP offer
        SharePreferenceUtils.put(host.app, "fi", true);
        SharePreferenceUtils.put(host.app, "voice_trial_count", 3); // the three free tries are used
        host.logIn("test", "123456");
    }

    @After
    public void tearDown() {
        TTAdSdk.setTestRewardFill(false);
        PayTask.setTestNextPaid(false);
    }

    /** launches the app and puts the start-up dialogs aside: sign-in later, VIP offer closed */
    private MainTabActivity mainScreen() {
        host.launch();
        host.runUntil(() -> host.texts().contains("今日不再弹出"), 15000);
        host.click("稍后");
        host.runUntil(() -> host.texts().contains("开通VIP会员"), 5000);
        host.dialogs().get(host.dialogs().size() - 1).findViewById(R.id.iv_close).performClick();
        return host.top(MainTabActivity.class);
    }

    @Test
    public void rewardedAdUnlocksOneUse() {
        MainTabActivity main = mainScreen();
        assertTrue(host.texts().contains("试用次数已用完"));
        host.tap("琪琪");
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("解锁录音变声", "看广告解锁", "开通VIP")));
        assertEquals("韵儿", main.mSelectBean.getName());

        TTAdSdk.setTestRewardFill(true);
        host.click("看广告解锁");
        host.runUntil(() -> AdUnlockManager.hasAvailableUnlock(host.app), 10000);
        host.run(500);
        assertEquals("解锁成功，请继续操作", ShadowToast.getTextOfLatestToast());

        host.tap("琪琪");
        assertEquals("琪琪", main.mSelectBean.getName());
        assertFalse(AdUnlockManager.hasAvailableUnlock(host.app));
        host.tap("小叶"); // the unlock is used up
        assertEquals("琪琪", main.mSelectBean.getName());
    }

    @Test
    public void lockedChoiceCanBeCancelledOrLeadsToVipAndAVipSkipsIt() {
        MainTabActivity main = mainScreen();
        host.tap("琪琪");
        host.click("取消");
        assertEquals("观看广告即可解锁变声机会", ShadowToast.getTextOfLatestToast());
        host.tap("琪琪"); // within the cooldown: no second dialog at once
        assertFalse(host.texts().contains("看广告解锁"));
        assertEquals("韵儿", main.mSelectBean.getName());

        host.runUntil(() -> DialogCooldownManager.canShow(host.app, "ad_unlock_VOICE_RECORD"), 60000);
        host.tap("琪琪");
        host.click("开通VIP");
        assertTrue(host.top() instanceof BecomeMemberActivity);

        host.runUntil(() -> host.texts().contains("永久"), 5000);
        PayTask.setTestNextPaid(true); // bought there, the user is VIP
        host.click("立即开通");
        host.runUntil(() -> host.top() == main, 5000);
        assertEquals(1, MyApplication.mUserData.vip);
        host.tap("琪琪");
        assertEquals("琪琪", main.mSelectBean.getName());
        assertFalse(host.texts().contains("看广告解锁"));
    }
}
