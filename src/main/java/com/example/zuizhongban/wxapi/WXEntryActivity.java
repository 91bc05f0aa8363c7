/*
 * Receives WeChat SDK callbacks after an auth request and turns a successful auth code into an app
 * login. onCreate and onNewIntent pass the incoming intent to the SDK, which answers through onReq
 * or onResp. onResp sends a non-empty auth code, with device details, to the server; any other
 * outcome shows a toast or simply closes. A valid reply is stored as the current user and saved
 * locally. Daily dialog marks are then cleared, LoginSuccessEvent is posted, and the main tab
 * screen is brought forward. Each branch of onResp and of the request callback ends in finish().
 */
package com.example.zuizhongban.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.bean.LoginSuccessEvent;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.signin.SignInVipManager;
import com.example.zuizhongban.update.AppUpdateManager;
import com.example.zuizhongban.util.DeviceInfoUtil;
import com.example.zuizhongban.util.StringUtil;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信授权回调: 拿到 code 后向服务器换取用户信息并登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Used only by requestWechatLogin, where it goes through Constants.host before the request.
     */
    private static final String WECHAT_LOGIN_URL = "http://203.0.113.10:9081/wechatLogin";

    /**
     * Set in onCreate; onNewIntent relies on it already existing.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        // false means the intent was not an SDK callback, so nothing will call onResp and the
        // screen closes at once.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest callback intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests that arrive from the chat app are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("WechatLogin", "微信回调: type=" + resp.getType() + ", errCode=" + resp.errCode);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // A success of another type or with an empty code leaves nothing to log in with, so
            // the activity closes without a toast.
            if (resp instanceof SendAuth.Resp && !StringUtil.isEmpty(((SendAuth.Resp) resp).code)) {
                requestWechatLogin(((SendAuth.Resp) resp).code);
                return;
            }
            finish();
            return;
        }
        // Maps the error code to a message; for example, a user cancel shows errcode_cancel, and
        // any code not listed shows errcode_unknown.
        int text;
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            text = R.string.errcode_cancel;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            text = R.string.errcode_deny;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
            text = R.string.errcode_unsupported;
        } else {
            text = R.string.errcode_unknown;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void requestWechatLogin(String code) {
        // Logs the same device values that are sent below as query parameters.
        DeviceInfoUtil.logDeviceInfo();
        EasyHttp.get(Constants.host(WECHAT_LOGIN_URL))
                .params("code", code)
                .params("device_brand", DeviceInfoUtil.getDeviceBrand())
                .params("device_model", DeviceInfoUtil.getDeviceModel())
                .params("device_android_version", DeviceInfoUtil.getAndroidVersion())
                .params("device_api_level", String.valueOf(DeviceInfoUtil.getApiLevel()))
                .params("device_fingerprint", DeviceInfoUtil.getDeviceFingerprint())
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("WechatLogin", "微信登录失败: " + e.getMessage());
                        Toast.makeText(WXEntryActivity.this, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                        // Network and server errors end here with a toast, and no user is stored.
                        finish();
                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            // An empty body is treated as a failed login without being parsed.
                            UserDetaiBean user = StringUtil.isEmpty(s) ? null : new Gson().fromJson(s, UserDetaiBean.class);
                            // A reply counts as a login only with a positive id and a non-empty
                            // openid; for example, a reply with "id":0 fails.
                            if (user == null || user.id <= 0 || StringUtil.isEmpty(user.openid)) {
                                Log.e("WechatLogin", "微信登录失败, 服务器返回: " + s);
                                Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                            // Runs inside the try, so an exception thrown in onLoginSuccess also
                            // ends in the failure toast.
                            onLoginSuccess(user);
                        } catch (Exception e) {
                            Log.e("http", e.toString());
                            Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    private void onLoginSuccess(UserDetaiBean user) {
        // 设置登录方式为微信登录
        user.login_type = "wechat";
        Log.d("LoginType", "[登录方式] 微信登录成功，设置login_type=wechat, openid=" + user.openid
                + ", 昵称=" + user.wechat_nickname + ", 用户ID=" + user.id);

        // login_type is set before the user is stored and saved, so the saved data carries the
        // wechat type.
        MyApplication.mUserData = user;
        MyApplication.saveUserDataToLocal(this);

        // 清除当天的签到VIP显示记录和更新提示记录
        SignInVipManager.clearDailyShownOnLogin(this, user);
        AppUpdateManager.clearDailyShownOnLogin(this);

        // Posted after the user is stored, so subscribers that read MyApplication.mUserData see
        // the new user.
        EventBus.getDefault().post(new LoginSuccessEvent());

        Intent intent = new Intent(this, MainTabActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainTabActivity already in the task closes the screens
        // above it and gets onNewIntent, instead of a second instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        finish();
    }
}
