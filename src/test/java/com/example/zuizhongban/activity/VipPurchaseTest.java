/*
 * Robolectric tests of buying VIP: from the 我的 page's plan list and from the start-up offer,
 * paying by Alipay or WeChat through SDK classes whose next answer is set with static test flags.
 * Each test logs in, drives the UI through AppHost and checks MyApplication.mUserData, the saved
 * user JSON, toasts and screen texts. Test flags are reset in tearDown.
 */
package com.example.zuizhongban.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.xgr.wechatpay.wxpay.WXPay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

import stubserver.StubServer;

/** J14a the VIP page (我的 → 开通会员) and J14b the start-up VIP offer: plans, paying by Alipay or WeChat. */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        StubServer.setConfig("versionCode", "109"); // no app update on offer: the start-up chain is sign-in → VIP offer
        SharePreferenceUtils.put(host.app, "fi", true);
    }

    @After
    public void tearDown() {
        // These flags are static on the SDK classes, so they are reset here to keep a paid answer
        // from carrying over to the next test.
        PayTask.setTestNextPaid(false);
        WXPay.setTestNextPaid(false);
    }

    /** launches the app and waits for the VIP offer, the sign-in dialog put off ("稍后") on the way */
    private boolean launchToOffer() {
        // The sign-in dialog is recognised by its 今日不再弹出 text and put off with 稍后; returns whether
        // the offer appeared within 5 s.
        host.launch();
        host.runUntil(() -> host.texts().contains("今日不再弹出"), 15000);
        host.click("稍后");
        return host.runUntil(() -> host.texts().contains("开通VIP会员"), 5000);
    }

    private Dialog lastDialog() {
        // Picks the last dialog in host.dialogs(), which the tests take as the newest.
        return host.dialogs().get(host.dialogs().size() - 1);
    }

    private View plan(BecomeMemberActivity page, String name) {
        // Searches only the rows currently attached to the list and throws if none has this name,
        // so the plan must be on screen.
        RecyclerView list = page.findViewById(R.id.rv_member_data);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (name.contentEquals(((TextView) item.findViewById(R.id.tv_item_name)).getText())) {
                return item;
            }
        }
        throw new AssertionError("no plan " + name);
    }

    @Test
    public void vipPageListsThePlansAndAPaidPlanMakesTheUserVip() throws Exception {
        host.logIn("test", "123456");
        assertTrue(launchToOffer());
        lastDialog().findViewById(R.id.iv_close).performClick();
        host.click("我的");
        host.click("开通会员");
        BecomeMemberActivity page = host.top(BecomeMemberActivity.class);
        host.runUntil(() -> host.texts().contains("永久会员"), 5000);
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList(
                "非会员", "月度会员", "￥18", "1个月", "年度会员", "￥38", "1年", "永久会员", "￥88", "永久")));
        // The permanent plan is labelled 永久, not as a span in years.
        assertFalse(host.texts().contains("100年"));

        host.click("立即开通"); // the payment SDK answers unpaid
        host.run(2000);
        // An unpaid answer leaves the user on the page with vip still 0.
        assertSame(page, host.top());
        assertEquals(0, MyApplication.mUserData.vip);

        host.tap("年度会员");
        PayTask.setTestNextPaid(true);
        host.click("立即开通");
        host.runUntil(() -> host.top() instanceof MainTabActivity, 5000);
        String order = ReflectionHelpers.getField(page, "orderInfo");
        // The annual plan's ¥38 goes into the order as total_amount=38.00.
        assertTrue(order, order.contains("total_amount=38.00"));
        assertEquals(1, MyApplication.mUserData.vip);
        // The term runs one year from today; only the date prefix is compared.
        assertTrue(MyApplication.mUserData.vip_date, MyApplication.mUserData.vip_date.startsWith(LocalDate.now().plusYears(1).toString()));
        assertEquals("VIP购买成功！到期时间: " + MyApplication.mUserData.vip_date, ShadowToast.getTextOfLatestToast());
        assertTrue(((String) SharePreferenceUtils.get(host.app, "user", "")).contains("\"vip\":1"));
        assertTrue(host.settle());
        // The 我的 page shows the first 10 characters of vip_date, the date part.
        assertTrue(host.texts().contains("VIP会员 (至" + MyApplication.mUserData.vip_date.substring(0, 10) + ")")); // 我的
    }

    @Test
    public void chosenPlanIsShownAndPermanentIsSoldByWeChatAndAnUnknownAccountIsRefused() throws Exception {
        UserDetaiBean user = host.logIn("test", "123456");
        // The page is started directly, skipping the start-up dialogs.
        BecomeMemberActivity page = (BecomeMemberActivity) host.start(new Intent(host.app, BecomeMemberActivity.class));
        host.runUntil(() -> host.texts().contains("永久"), 5000);
        host.tap("永久会员");
        View chosen = plan(page, "永久会员"), other = plan(page, "月度会员");
        assertTrue(chosen.isSelected());
        assertFalse(other.isSelected());
        // The chosen row is selected and its background colour differs from that of an unchosen
        // row.
        assertNotEquals(((ColorDrawable) chosen.getBackground().getCurrent()).getColor(),
                ((ColorDrawable) other.getBackground().getCurrent()).getColor());

        // Id 999 is an account the server does not know, so the order is refused with the
        // account-error toast.
        user.id = 999; // an account the server does not know
        host.click("立即开通");
        assertTrue(host.settle());
        assertEquals("账号信息异常，请退出后重新登录再支付", ShadowToast.getTextOfLatestToast());

        user.id = 1;
        host.click("微信支付");
        WXPay.setTestNextPaid(true);
        host.click("立即开通");
        host.runUntil(page::isDestroyed, 5000);
        // The permanent plan stores a fixed far-off end date instead of one counted from today.
        assertEquals("2099-12-31 23:59:59", MyApplication.mUserData.vip_date);
        assertEquals("永久VIP购买成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startupOfferSellsThePlanPicked() throws Exception {
        host.logIn("test", "123456");
        assertTrue(launchToOffer());
        host.tap("立即开通VIP"); // 年度 by default; the payment SDK answers unpaid
        assertTrue(host.settle());
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        // A cancelled payment leaves the offer open.
        assertTrue(host.texts().contains("立即开通VIP"));

        host.tap("月度会员\n¥18");
        PayTask.setTestNextPaid(true);
        host.tap("立即开通VIP");
        host.runUntil(() -> !host.texts().contains("开通VIP会员"), 5000);
        assertEquals(1, MyApplication.mUserData.vip);
        // The monthly plan runs one month from today.
        assertTrue(MyApplication.mUserData.vip_date, MyApplication.mUserData.vip_date.startsWith(LocalDate.now().plusMonths(1).toString()));
        assertEquals("VIP购买成功！到期时间: " + MyApplication.mUserData.vip_date, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offerShowsOncePerUserAndToAnExpiredVip() throws Exception {
        UserDetaiBean user = host.logIn("test", "123456");
        user.vip = 1;
        // This term has already ended; after launch, vip reads 0.
        user.vip_date = "2020-01-01 00:00:00"; // a term that has ended: the server no longer counts it
        MyApplication.saveUserDataToLocal(host.app);
        assertTrue(launchToOffer());
        assertEquals(0, MyApplication.mUserData.vip);
        lastDialog().findViewById(R.id.iv_close).performClick();

        host.top().finish();
        host.launch();
        // A relaunch for the same user waits 6 s and shows no offer.
        host.run(6000);
        assertFalse(host.texts().contains("开通VIP会员"));

        host.top().finish();
        // A different user gets the offer again.
        host.logInByPhone("13912345678");
        assertTrue(launchToOffer());
        lastDialog().findViewById(R.id.iv_close).performClick();
    }
}
