/*
 * Logs in by SMS code, by account and password, and by WeChat, starting either from the app's
 * start or directly at SmsLoginActivity, against the server on port 9081. After each successful
 * login the test checks that the main screen opened and reads back the user JSON the app stored
 * under user, along with MyApplication.mUserData. For WeChat, the response is sent through the
 * SDK's own message channel to this app's package, so the app receives it as if the WeChat app had
 * answered.
 */
package com.example.zuizhongban.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.MainActivity;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J13a/b/c: log in by SMS code, by account and password, by WeChat. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        SharePreferenceUtils.put(host.app, "fi", true);
    }

    /** from the start: the 我的 tab, whose 请登录 opens the SMS login */
    private void openSmsLogin() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainTabActivity, 20000));
        host.top().findViewById(R.id.ll_3).performClick();
        host.click("请登录");
        assertTrue(host.top() instanceof SmsLoginActivity);
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    private void tap(int id) {
        host.top().findViewById(id).performClick();
        host.run(100);
    }

    /**
     * Both toastShows and mainScreenShows poll for up to 20 s, because the results depend on
     * network answers.
     */
    private boolean toastShows(String text) {
        return host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private boolean mainScreenShows() {
        return host.runUntil(() -> host.top() instanceof MainTabActivity, 20000);
    }

    private UserDetaiBean stored() {
        return new Gson().fromJson((String) SharePreferenceUtils.get(host.app, "user", ""), UserDetaiBean.class);
    }

    /** WeChat's answer as the WeChat app sends it: WeChat's token, through the SDK's own channel (checksum) */
    private void weChatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(host.app, args));
    }

    @Test
    public void smsCodeLogsInAndOpensTheMainScreen() {
        openSmsLogin();
        type(R.id.et_phone, "13912345678");
        host.click("获取验证码");
        assertTrue(toastShows("验证码发送成功"));
        // The code the server issued for this number is read from StubServer, so the login uses a
        // real, matching code.
        type(R.id.et_code, StubServer.smsCode("13912345678"));
        tap(R.id.cb);
        host.click("登录");
        assertTrue(mainScreenShows());
        UserDetaiBean user = stored();
        assertEquals("13912345678", user.name);
        assertEquals("mobile", user.login_type);
        assertFalse(user.isAdmin);
        assertEquals(user.id, MyApplication.mUserData.id);
        tap(R.id.ll_3);
        assertTrue(host.texts().contains("退出登录"));
    }

    @Test
    public void smsLoginRules() {
        host.start(new Intent(host.app, SmsLoginActivity.class));
        // Ten digits are refused locally, before any request is made.
        type(R.id.et_phone, "1391234567");
        host.click("获取验证码");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(R.id.et_phone, "13800000001"); // an admin number
        host.click("获取验证码");
        assertTrue(toastShows("验证码发送成功"));
        String code = StubServer.smsCode("13800000001");
        type(R.id.et_code, code);
        // The agreement is checked before the code: the correct code typed without the agreement
        // is still refused with the agreement message.
        host.click("登录");
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());
        tap(R.id.cb);
        // The wrong code is whichever of two values the issued code is not, so it differs even
        // when the server issued 123456.
        type(R.id.et_code, code.equals("123456") ? "654321" : "123456");
        host.click("登录");
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        // After the rejected code the page stays on top and no user is stored.
        host.run(1000);
        assertTrue(host.top() instanceof SmsLoginActivity);
        assertFalse(SharePreferenceUtils.contains(host.app, "user"));

        type(R.id.et_code, code);
        type(R.id.et_phone, "13912345678"); // another number, with the code sent to the first
        host.click("登录");
        // A code issued for one number is refused for another. The app reports this as a login
        // failure and stores nothing.
        assertTrue(toastShows("登录失败"));
        assertFalse(SharePreferenceUtils.contains(host.app, "user"));

        type(R.id.et_phone, "13800000001");
        host.click("登录");
        assertTrue(mainScreenShows());
        // The admin number's stored user carries isAdmin, vip 1 and the far-off VIP date.
        UserDetaiBean admin = stored();
        assertTrue(admin.isAdmin);
        assertEquals(1, admin.vip);
        assertEquals("2099-12-31 23:59:59", admin.vip_date);
    }

    @Test
    public void accountLogin() {
        openSmsLogin();
        // 账号登录 leads to MainActivity, which holds the account and password form.
        host.click("账号登录");
        assertTrue(host.top() instanceof MainActivity);
        tap(R.id.cb);
        type(R.id.et_account, "test");
        type(R.id.et_password, "654321");
        host.click("登录");
        // A wrong password fails with a toast, and the same form then accepts the right one.
        assertTrue(toastShows("登录失败"));
        type(R.id.et_password, "123456");
        host.click("登录");
        assertTrue(mainScreenShows());
        UserDetaiBean user = stored();
        assertEquals("test", user.name);
        assertEquals("account", user.login_type);
        assertEquals("测试用户", MyApplication.mUserData.nick);
        assertTrue(ShadowLog.getLogsForTag("EasyHttp").isEmpty()); // a release build logs no request
    }

    @Test
    public void weChatLogin() {
        openSmsLogin();
        tap(R.id.btn_wechat_login);
        // The agreement check comes before the WeChat-installed check. With no WeChat installed,
        // only a toast appears; the responses below are delivered regardless.
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());
        tap(R.id.cb);
        tap(R.id.btn_wechat_login);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        // A cancelled response shows a toast and leaves the login page on top.
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertTrue(toastShows("已取消微信登录"));
        assertTrue(host.top() instanceof SmsLoginActivity);

        // An OK response with a code logs in, and the stored user's openid equals that code, with
        // a positive server id.
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-auth-code-1");
        assertTrue(mainScreenShows());
        UserDetaiBean user = stored();
        assertEquals("wechat", user.login_type);
        assertEquals("wx-auth-code-1", user.openid);
        assertTrue(user.id > 0);
    }
}
