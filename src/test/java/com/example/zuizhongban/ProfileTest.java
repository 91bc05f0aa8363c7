/*
 * Drives the 我的 tab end to end under Robolectric against the HTTP server on port 9081: VIP label,
 * account info and the pages its rows open, feedback, logging out, account cancellation, and
 * MangerActivity's tabs. Each test stores a user JSON in shared preferences, launches the app
 * through AppHost and taps the profile tab. Assertions then read the top activity's views, the
 * stored preferences, MyApplication.mUserData, toasts and what the server recorded. Server state
 * is prepared either directly over HTTP with call or through AppHost helpers.
 */
package com.example.zuizhongban;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.activity.AccountInfoActivity;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.activity.SuggestionActivity;
import com.example.zuizhongban.activity.XyActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.signin.SignInVipActivity;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;

/** J18 the 我的 tab: VIP label, account info, its pages, log out, cancel the account; J21 MangerActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Id 1 and name test are the account that cancelAccount later logs in to with password 123456.
     * The nick is the text the profile is expected to show.
     */
    private static final String TEST_USER = "{\"id\":1,\"name\":\"test\",\"nick\":\"测试用户\",\"login_type\":\"account\"}";
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // The server is started before any launch so the app's start-up requests get answers. The
        // preference put next is the flag that StartTest checks after 同意, so launches here skip
        // the consent prompt.
        AppHost.server();
        SharePreferenceUtils.put(host.app, "fi", true);
    }

    /** the user stored as the login code stores it, then the app from the start, on its 我的 tab */
    private void profileOf(String userJson) {
        SharePreferenceUtils.put(host.app, "user", userJson);
        host.launch();
        // launch begins at the splash, so this waits up to 20 s for MainTabActivity before ll_3
        // switches to the profile tab.
        assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
        tap(R.id.ll_3);
        assertTrue(host.settle()); // the start's refreshes of the user have answered
    }

    private void tap(int id) {
        host.top().findViewById(id).performClick();
        host.run(100);
    }

    private String vipLabel() {
        return ((TextView) host.top().findViewById(R.id.tv_vip)).getText().toString();
    }

    private boolean vipLabelIs(String text) {
        return host.runUntil(() -> vipLabel().equals(text), 20000);
    }

    /**
     * The opened page is finished directly rather than through back, and the looper then runs so
     * the profile is on top again for the next call.
     */
    private void opensAndBack(int item, Class<? extends Activity> page) {
        tap(item);
        assertTrue(page.isInstance(host.top()));
        host.top().finish();
        host.run(100);
    }

    /**
     * Reads back what the app last saved under the user key, the same key profileOf writes, so a
     * test sees how the app rewrote the user after its refreshes.
     */
    private UserDetaiBean stored() {
        return new Gson().fromJson((String) SharePreferenceUtils.get(host.app, "user", ""), UserDetaiBean.class);
    }

    /** the server stand-in asked directly, as another client of it would */
    private static String call(String path, String form) throws Exception {
        // path holds the port and everything after it, e.g. 9081/getPaySuccess. A non-null form is
        // written as the body, which turns the request into a POST; null leaves a GET.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(UTF_8));
        }
        // Reading the response completes the request. For a 4xx or 5xx status getInputStream
        // throws, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void profileShowsTheServersVipAndOpensItsPages() throws Exception {
        // The month label is encoded once. It is used both in getAliPay's query and in
        // getPaySuccess's form body, because both query and form values are URL-encoded.
        String month = URLEncoder.encode("1月", "UTF-8");
        call("9081/getAliPay?userId=1&money=18&vip_date=" + month, null); // test has paid for a month
        call("9081/getPaySuccess", "userId=1&date=" + month);
        profileOf(TEST_USER);
        // The expected label is built from today's date plus one month, printed by LocalDate as
        // yyyy-MM-dd. vipLabelIs polls because the label can change when the start's user
        // refreshes answer.
        assertTrue(vipLabelIs("VIP会员 (至" + LocalDate.now().plusMonths(1) + ")"));
        assertTrue(host.texts().contains("测试用户"));

        tap(R.id.tv_name);
        assertTrue(host.top() instanceof AccountInfoActivity);
        // The account page shows the login type as text, the account name and the VIP state
        // together.
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("账号密码登录", "test", "VIP会员")));
        tap(R.id.iv_back);

        tap(R.id.layout_contact_service);
        assertTrue(host.texts().contains("QQ: 123456789"));
        // Closing the contact dialog lets the following taps reach the profile rows again.
        host.click("取消");
        opensAndBack(R.id.layout_privacy, XyActivity.class);
        opensAndBack(R.id.layout_signin_vip, SignInVipActivity.class);
        opensAndBack(R.id.layout_vip, BecomeMemberActivity.class);
    }

    @Test
    public void feedbackIsSentWithTheUsersIdAndKeptWhenSendingFails() {
        profileOf(TEST_USER);
        tap(R.id.layout_feedback);
        Activity page = host.top();
        assertTrue(page instanceof SuggestionActivity);
        host.click("提交");
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());

        ((EditText) page.findViewById(R.id.et)).setText("希望多些音色");
        String base = com.zhouyou.http.EasyHttp.getInstance().getBaseUrl();
        com.zhouyou.http.EasyHttp.getInstance().setBaseUrl("http://127.0.0.2:9081/"); // nothing answers there
        host.click("提交");
        assertTrue(host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交失败"), 10000));
        // After the failed send the page stays open, and the server has recorded nothing.
        assertFalse(page.isFinishing());
        assertTrue(stubserver.StubServer.feedback().isEmpty());

        // With the base URL restored, the same text kept in the field is sent again.
        com.zhouyou.http.EasyHttp.getInstance().setBaseUrl(base);
        host.click("提交");
        assertTrue(host.runUntil(page::isFinishing, 10000));
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The server's record shows exactly one feedback entry, carrying the stored user's id 1
        // and the typed text.
        assertEquals(java.util.Arrays.asList(java.util.Map.of("userId", "1", "content", "希望多些音色")), stubserver.StubServer.feedback());
    }

    @Test
    public void logOut() {
        profileOf(TEST_USER);
        tap(R.id.layout_logout);
        // the user comes back to the app and confirms before the refreshes of the user that this starts have answered
        host.comeBackNow();
        host.awaitAnswers();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the status answer asks for the details
        host.awaitAnswers();
        // Confirming only after both rounds of answers have arrived, the app must still end on
        // MainActivity with no user in memory or in preferences.
        host.click("确定");
        assertTrue(host.top() instanceof MainActivity);
        assertNull(MyApplication.mUserData);
        assertFalse(SharePreferenceUtils.contains(host.app, "user"));
    }

    @Test
    public void cancelAccount() {
        profileOf(TEST_USER);
        tap(R.id.layout_cancellation);
        host.click("确定");
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
        assertNull(MyApplication.mUserData);
        assertFalse(SharePreferenceUtils.contains(host.app, "user"));
        // the account is gone from the server
        tap(R.id.cb);
        ((EditText) host.top().findViewById(R.id.et_account)).setText("test");
        ((EditText) host.top().findViewById(R.id.et_password)).setText("123456");
        host.click("登录");
        // Logging in again with the cancelled account's name and password must fail. This shows
        // the account is gone from the server and not only from the phone.
        assertTrue(host.runUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void cancelAccountTheServerRefusesCanBeForced() {
        // Id 77 is unknown to the server, so cancellation is refused and the app offers 强制清除,
        // which clears the local user anyway.
        profileOf("{\"id\":77,\"name\":\"13911112222\",\"login_type\":\"mobile\"}"); // unknown to the server
        tap(R.id.layout_cancellation);
        host.click("确定");
        assertTrue(host.runUntil(() -> host.texts().contains("强制清除"), 20000));
        host.click("强制清除");
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(SharePreferenceUtils.contains(host.app, "user"));
    }

    @Test
    public void adminNumberStaysPermanentVipOverTheServer() throws Exception {
        // Logging in by phone first makes the server know this admin number and supplies its id.
        // The stored user then claims vip 1 with a far-off date; the label must stay 永久会员 after
        // the server refreshes, and isAdmin must survive in the rewritten preference.
        int id = host.logInByPhone("13800000002").id;
        profileOf("{\"id\":" + id + ",\"name\":\"13800000002\",\"login_type\":\"mobile\",\"isAdmin\":true,\"vip\":1,"
                + "\"vip_date\":\"2099-12-31 23:59:59\"}");
        assertTrue(vipLabelIs("永久会员"));
        assertTrue(stored().isAdmin);
    }

    @Test
    public void expiredWeChatVipFallsBackToNonMember() {
        // the server does not answer for this user, so the stored VIP date decides
        profileOf("{\"id\":99,\"name\":\"oWx99\",\"login_type\":\"wechat\",\"openid\":\"oWx99\",\"vip\":1,"
                + "\"vip_date\":\"2020-01-01 00:00:00\"}");
        // The stored vip_date is in the past, so the app shows the expired label and rewrites the
        // stored user with vip 0.
        assertTrue(vipLabelIs("非会员（已过期）"));
        assertEquals(0, stored().vip);
    }

    @Test
    public void mangerActivityShowsHomeAndProfileTabs() {
        // MangerActivity is started directly, without the splash. Tab 0 is the recording screen
        // showing 按住录音; tapping tab 1 moves vp_main to page 1, where, with no stored user, 请登录
        // opens SmsLoginActivity.
        host.start(new Intent(host.app, MangerActivity.class));
        host.run(1000);
        TabLayout tabs = host.top().findViewById(R.id.tab_main);
        assertEquals("首页", tabs.getTabAt(0).getText());
        assertEquals("我的", tabs.getTabAt(1).getText());
        assertTrue(host.texts().contains("按住录音"));
        tabs.getTabAt(1).view.performClick();
        assertEquals(1, ((ViewPager) host.top().findViewById(R.id.vp_main)).getCurrentItem());
        host.click("请登录");
        assertTrue(host.top() instanceof SmsLoginActivity);
    }
}
