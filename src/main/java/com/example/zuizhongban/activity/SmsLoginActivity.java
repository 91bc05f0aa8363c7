/*
 * Logs a user in with a phone number and an SMS code, and also offers WeChat authorization and two
 * agreement dialogs. onCreate sets up the WeChat API, binds the views and attaches the listeners.
 * The get-code button sends the phone number to /mobileCode, keeps the returned code in smsCode
 * and starts a 60-second countdown. The login button checks the agreement box and compares the
 * typed code with smsCode, then posts the phone number, code and device details. The returned
 * UserDetaiBean is adjusted, stored in MyApplication, saved locally, and MainTabActivity is
 * opened. smsCode, isTimerRunning and countDownTimer are the state the listeners and the countdown
 * share.
 */
package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MainActivity;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MsgBean;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.signin.SignInVipManager;
import com.example.zuizhongban.update.AppUpdateManager;
import com.example.zuizhongban.util.DeviceInfoUtil;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.StringUtil;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

/**
 * Login screen whose listeners all run on the main thread, so the fields below are read and
 * written without synchronization.
 */
public class SmsLoginActivity extends AppCompatActivity {

    private static final String WECHAT_LOGIN_URL = "http://203.0.113.10:9081/wechatLogin"; // 微信登录接口地址
    private EditText etPhone, etCode;
    private TextView btnLogin;
    private TextView tvGetCode;
    private CheckBox cb;
    /**
     * Code from the last successful /mobileCode response; it stays null until then, and
     * code.equals(null) is false, so every login attempt before a code arrives ends with the
     * wrong-code toast.
     */
    private String smsCode;

    // 微信API
    private IWXAPI wxApi;

    // 验证码倒计时相关
    private CountDownTimer countDownTimer;
    /**
     * Set true in startCountDown and false in onFinish; while it is true the get-code click
     * returns at once.
     */
    private boolean isTimerRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login);

        // 设置沉浸式状态栏
        ImmersionBar.with(this).init();

        // 初始化微信API
        initWechatAPI();

        // initView must run before initListener, because the listeners are attached to tvGetCode
        // and btnLogin, which only initView assigns.
        initView();
        initListener();
    }

    private void initWechatAPI() {
        // The third argument asks the SDK to check the app signature; registerApp must succeed
        // before startWechatLogin calls sendReq on this same instance.
        wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        // 注册AppID到微信
        wxApi.registerApp(Constants.APP_ID);
        Log.d("WechatLogin", "微信API初始化成功，AppID: " + Constants.APP_ID);
    }

    /**
     * Only hands the authorization request to WeChat; nothing in this class receives the
     * authorization result.
     */
    private void startWechatLogin() {
        // 检查是否安装了微信
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        // 构造微信授权请求
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; // 获取用户信息
        // Appending the current milliseconds gives each request a distinct state, for example
        // "wechat_login_" followed by the click time.
        req.state = "wechat_login_" + System.currentTimeMillis(); // 请求标识

        // sendReq returns false when the request could not be passed to WeChat, which leads to the
        // error toast below.
        boolean result = wxApi.sendReq(req);
        if (result) {
            Log.d("WechatLogin", "微信授权请求发送成功");
        } else {
            Log.e("WechatLogin", "微信授权请求发送失败");
            Toast.makeText(this, "微信授权请求发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        btnLogin = findViewById(R.id.btn_login);
        cb = findViewById(R.id.cb);
        TextView tvXy = findViewById(R.id.tv_xy);
        TextView tvXy1 = findViewById(R.id.tv_xy1);
        TextView tvAccountLogin = findViewById(R.id.tv_account_login);
        LinearLayout btnWechatLogin = findViewById(R.id.btn_wechat_login);

        // 微信登录按钮点击事件
        btnWechatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat login uses the same agreement check as the phone login button.
                if (!cb.isChecked()) {
                    Toast.makeText(SmsLoginActivity.this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                startWechatLogin();
            }
        });

        // 账号登录按钮点击事件
        tvAccountLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SmsLoginActivity.this, MainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the
                // activities above it removed and gets this intent, so no second instance is
                // created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish(); // 关闭当前页面，避免返回到短信登录页
            }
        });

        tvXy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with no parent, because the view becomes the dialog window's content
                // below rather than part of this screen's layout.
                View view = LayoutInflater.from(SmsLoginActivity.this).inflate(R.layout.dialog_xy, null);
                WebView web = view.findViewById(R.id.web);
                TextView tvCancel = view.findViewById(R.id.tv_cancel);
                TextView tvConfirm = view.findViewById(R.id.tv_confirm);

                web.getSettings().setJavaScriptEnabled(true);
                web.loadUrl(Constants.host("http://203.0.113.10:3001/user-agreement.html"));

                // The content is set on the dialog's window, then sized to full width and content
                // height and centred.
                final Dialog dialog = new Dialog(SmsLoginActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(view);
                window.setGravity(Gravity.CENTER);
                // 设置窗口尺寸
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // 修改动画样式
                window.setWindowAnimations(R.style.dialogAnim);
                // Taps outside the dialog do not close it, so it closes through its two buttons;
                // both only dismiss this one.
                dialog.setCanceledOnTouchOutside(false);

                tvCancel.setOnClickListener(view1 -> dialog.dismiss());
                tvConfirm.setOnClickListener(view1 -> dialog.dismiss());
                dialog.show();
            }
        });

        // Same dialog as above but with a different page; here the confirm button also stores true
        // under the "fi" key, and cancel does not.
        tvXy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(SmsLoginActivity.this).inflate(R.layout.dialog_xy, null);
                WebView web = view.findViewById(R.id.web);
                TextView tvCancel = view.findViewById(R.id.tv_cancel);
                TextView tvConfirm = view.findViewById(R.id.tv_confirm);

                web.getSettings().setJavaScriptEnabled(true);
                web.loadUrl(Constants.host("http://203.0.113.10/ChangeVoicePrivacy.html"));

                final Dialog dialog = new Dialog(SmsLoginActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(view);
                window.setGravity(Gravity.CENTER);
                // 设置窗口尺寸
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // 修改动画样式
                window.setWindowAnimations(R.style.dialogAnim);
                dialog.setCanceledOnTouchOutside(false);

                tvCancel.setOnClickListener(view1 -> dialog.dismiss());
                tvConfirm.setOnClickListener(view1 -> {
                    dialog.dismiss();
                    SharePreferenceUtils.put(SmsLoginActivity.this, "fi", true);
                });
                dialog.show();
            }
        });
    }

    private void initListener() {
        // 获取验证码
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止重复点击
                if (isTimerRunning) {
                    return;
                }

                String phone = etPhone.getText().toString().trim();
                // Only the length is tested: "13800000000" passes, while a 10-character entry
                // shows the toast and sends nothing.
                if (phone.length() != 11) {
                    Toast.makeText(SmsLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 发送网络请求获取验证码
                EasyHttp.get("/mobileCode")
                        .params("mobile", phone)
                        .timeStamp(true)
                        .execute(new SimpleCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                Log.e("SmsLogin", "获取验证码失败: " + e.getMessage());
                                Toast.makeText(SmsLoginActivity.this, "获取验证码失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(String s) {
                                try {
                                    // Malformed JSON throws and lands in the catch; an empty body
                                    // makes Gson return null, so reading bean.code throws and ends
                                    // in the same failure toast.
                                    MsgBean bean = new Gson().fromJson(s, MsgBean.class);
                                    // The countdown starts only when the response carries a
                                    // non-empty code, so after a failed send the button stays
                                    // usable at once.
                                    if (!StringUtil.isEmpty(bean.code)) {
                                        // The code is kept on the client for the equality check in
                                        // the login listener.
                                        smsCode = bean.code;
                                        Toast.makeText(SmsLoginActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();

                                        // 开始倒计时
                                        startCountDown();
                                    } else {
                                        Toast.makeText(SmsLoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Log.e("http", e.toString());
                                    Toast.makeText(SmsLoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        // 登录按钮点击事件
        btnLogin.setOnClickListener(view -> {
            // 检查用户协议
            if (!cb.isChecked()) {
                // Checks run in order (agreement, non-empty code, match with smsCode); the login
                // request is sent only when all three pass.
                Toast.makeText(this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                return;
            }

            String code = etCode.getText().toString().trim();
            if (StringUtil.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!code.equals(smsCode)) {
                Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
                return;
            }

            // 记录设备信息
            DeviceInfoUtil.logDeviceInfo();

            // 手机号登录
            EasyHttp.get(Constants.host("http://203.0.113.20:6604/mobileLogin"))
                    .params("name", etPhone.getText().toString().trim())
                    .params("code", code) // 由服务器核对发给该手机号的验证码
                    .params("device_brand", DeviceInfoUtil.getDeviceBrand())
                    .params("device_model", DeviceInfoUtil.getDeviceModel())
                    .params("device_android_version", DeviceInfoUtil.getAndroidVersion())
                    .params("device_api_level", String.valueOf(DeviceInfoUtil.getApiLevel()))
                    .params("device_fingerprint", DeviceInfoUtil.getDeviceFingerprint())
                    .timeStamp(true)
                    .execute(new SimpleCallBack<String>() {
                        @Override
                        public void onError(ApiException e) {
                            Log.e("SmsLogin", "登录失败: " + e.getMessage());
                            Toast.makeText(SmsLoginActivity.this, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(String s) {
                            try {
                                // An empty body and a null parse result, which Gson returns for
                                // empty input, both end in the plain failure toast without
                                // touching user data.
                                if (StringUtil.isEmpty(s)) {
                                    Toast.makeText(SmsLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                UserDetaiBean userDetaiBean = new Gson().fromJson(s, UserDetaiBean.class);

                                if (userDetaiBean == null) {
                                    Toast.makeText(SmsLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // 登录成功
                                String currentPhoneNumber = etPhone.getText().toString().trim();
                                Log.e("AdminLogin", "当前手机号: " + currentPhoneNumber);
                                Log.e("AdminLogin", "登录前用户信息: vip=" + userDetaiBean.vip + ", vip_date=" + userDetaiBean.vip_date);

                                // 确保用户名设置为登录的手机号
                                userDetaiBean.name = currentPhoneNumber;

                                // 设置登录方式为手机号登录
                                userDetaiBean.login_type = "mobile";
                                Log.d("LoginType", "[登录方式] 手机号登录成功，设置login_type=mobile, 手机号=" + currentPhoneNumber);

                                // For an admin number, isAdmin, vip and vip_date are forced to
                                // fixed values; otherwise isAdmin is set false, so a value from
                                // the server JSON never survives.
                                if (MyApplication.isAdminPhoneNumber(currentPhoneNumber)) {
                                    Log.e("AdminLogin", "检测到管理员手机号");
                                    userDetaiBean.isAdmin = true;
                                    // 设置管理员为永久会员
                                    userDetaiBean.vip = 1;
                                    userDetaiBean.vip_date = "2099-12-31 23:59:59";
                                    Log.e("AdminLogin", "设置管理员信息后(永久会员): isAdmin=" + userDetaiBean.isAdmin +
                                          ", vip=" + userDetaiBean.vip + ", vip_date=" + userDetaiBean.vip_date);

                                    Toast.makeText(SmsLoginActivity.this, "管理员登录成功(永久会员)", Toast.LENGTH_SHORT).show();
                                } else {
                                    userDetaiBean.isAdmin = false;
                                    Log.e("AdminLogin", "非管理员手机号");
                                }

                                Log.e("AdminLogin", "保存前再次检查用户数据: isAdmin=" + userDetaiBean.isAdmin +
                                      ", vip=" + userDetaiBean.vip + ", vip_date=" + userDetaiBean.vip_date);

                                // 保存用户信息
                                MyApplication.mUserData = userDetaiBean;

                                // 确保管理员权限被正确保持
                                if (userDetaiBean.isAdmin || MyApplication.isAdminPhoneNumber(userDetaiBean.name)) {
                                    Log.e("AdminLogin", "调用ensureAdminPrivileges确保管理员权限");
                                    MyApplication.ensureAdminPrivileges();
                                }

                                // 手动保存到本地
                                MyApplication.saveUserDataToLocal(SmsLoginActivity.this);

                                // 清除当天的签到VIP显示记录
                                SignInVipManager.clearDailyShownOnLogin(SmsLoginActivity.this, userDetaiBean);

                                // 清除当天的更新提示记录
                                AppUpdateManager.clearDailyShownOnLogin(SmsLoginActivity.this);

                                // CLEAR_TOP and SINGLE_TOP reuse an existing MainTabActivity, and
                                // the finish below takes this screen off the back stack.
                                Intent intent = new Intent(SmsLoginActivity.this, MainTabActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                Toast.makeText(SmsLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                finish(); // 关闭页面

                            } catch (Exception e) {
                                // Any exception from parsing or from the steps above ends here
                                // with a single failure toast; steps already done are not undone.
                                Log.e("http", e.toString());
                                Toast.makeText(SmsLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        });
    }

    /**
     * 启动验证码倒计时
     */
    private void startCountDown() {
        // The flag is set before the timer exists, so a second tap is blocked even before the
        // first tick.
        isTimerRunning = true;
        tvGetCode.setEnabled(false);
        tvGetCode.setTextColor(getResources().getColor(android.R.color.darker_gray));

        // 60000 ms total with 1000 ms ticks; onTick divides with truncation, so 59990 ms left
        // shows "59秒后重试", and the last label before onFinish reads "1秒后重试".
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setText((millisUntilFinished / 1000) + "秒后重试");
            }

            @Override
            public void onFinish() {
                // onFinish undoes all three changes made at the start and clears the flag, so the
                // next tap can request a new code.
                isTimerRunning = false;
                tvGetCode.setEnabled(true);
                tvGetCode.setText("获取验证码");
                tvGetCode.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // countDownTimer is null when no code was ever sent; cancelling stops ticks from updating
        // tvGetCode after the screen is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
