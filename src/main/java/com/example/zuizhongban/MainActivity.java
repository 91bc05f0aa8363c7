/*
 * Login screen offering account and password login, WeChat authorization and a switch to SMS
 * login, plus two agreement dialogs. Both login buttons do nothing but show a toast until the
 * agreement checkbox is ticked. Password login posts the credentials and device details to the
 * server and parses the reply into UserDetaiBean. It then stores the user in
 * MyApplication.mUserData and in shared preferences under "user", and opens MainTabActivity.
 * WeChat login here goes no further than sending an authorization request through the API that
 * onCreate registers first.
 */
package com.example.zuizhongban;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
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
import com.zhouyou.http.request.PostRequest;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Created and registered in onCreate through initWechatAPI before any listener is attached, so
     * startWechatLogin can use it without a null check.
     */
    private IWXAPI wxApi;
    
    // 服务器微信登录接口
    private static final String WECHAT_LOGIN_URL = "http://203.0.113.10:9081/wechatLogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImmersionBar.with(this).init();
        
        // 初始化微信API
        initWechatAPI();
        
        EditText et_account = findViewById(R.id.et_account);
        EditText et_password = findViewById(R.id.et_password);
        TextView btn_Login = findViewById(R.id.btn_Login);
        // These locals are effectively final, so the anonymous listeners below can capture them.
        // The checkbox gates both login paths.
        CheckBox cb = findViewById(R.id.cb);
        TextView tv_xy = findViewById(R.id.tv_xy);
        TextView tvXy1 = findViewById(R.id.tv_xy1);
        TextView tv_msg = findViewById(R.id.tv_msg);
        
        // 微信登录按钮点击事件
        LinearLayout btnWechatLogin = findViewById(R.id.btn_wechat_login);
        btnWechatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the agreement is not ticked, the method stops here with a toast and no
                // authorization request is built.
                if (!cb.isChecked()) {
                    Toast.makeText(MainActivity.this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                startWechatLogin();
            }
        });
        
        tv_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,SmsLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
        btn_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cb.isChecked()) {
                    Toast.makeText(MainActivity.this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("name", et_account.getText().toString());
                map.put("pwd", et_password.getText().toString());
                // The fields are read at click time, so whatever text is present when the button
                // is pressed is what gets sent.
                requestLogin(et_account.getText().toString(), et_password.getText().toString());
            }
        });
        tv_xy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with no parent because the view goes straight into the dialog window,
                // which supplies its own layout.
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_xy, null);
                WebView webView = view.findViewById(R.id.web);
                TextView tv_cancel = view.findViewById(R.id.tv_cancel);
                TextView tv_confirm = view.findViewById(R.id.tv_confirm);
                // JavaScript is enabled so that scripts in the loaded agreement page can run
                // inside the WebView.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(Constants.host("http://203.0.113.10:3001/user-agreement.html"));

                // A new Dialog and WebView are built on every tap, and nothing is kept after
                // dismissal.
                Dialog dialog = new Dialog(MainActivity.this, R.style.ActionSheetDialogStyle);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setContentView(view);
                dialogWindow.setGravity(Gravity.CENTER);
                // Full screen width, with height fitting the content, centred by the gravity set
                // above.
                dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialogWindow.setWindowAnimations(R.style.dialogAnim);
                // A tap outside does not close the dialog. Back still can, because the dialog
                // remains cancelable by default.
                dialog.setCanceledOnTouchOutside(false);
                
                tv_cancel.setOnClickListener(v1 -> dialog.dismiss());
                // Confirm only closes this dialog and records nothing, unlike the privacy dialog
                // below.
                tv_confirm.setOnClickListener(v1 -> dialog.dismiss());
                
                dialog.show();
            }
        });
              tvXy1.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_xy, null);
                            WebView webView = view.findViewById(R.id.web);
                            TextView tv_cancel = view.findViewById(R.id.tv_cancel);
                            TextView tv_confirm = view.findViewById(R.id.tv_confirm);
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.loadUrl(Constants.host("http://203.0.113.10/ChangeVoicePrivacy.html"));
                            Dialog dialog = new Dialog(MainActivity.this, R.style.ActionSheetDialogStyle);
                            Window dialogWindow = dialog.getWindow();
                            dialogWindow.setContentView(view);
                            dialogWindow.setGravity(Gravity.CENTER);
                            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            dialogWindow.setWindowAnimations(R.style.dialogAnim);
                            dialog.setCanceledOnTouchOutside(false);
//点击取消按钮
                            tv_cancel.setOnClickListener(v1 -> dialog.dismiss());
//点击确认按钮，记录已同意隐私政策
                            tv_confirm.setOnClickListener(v1 -> {
                                   dialog.dismiss();
                                   // Writes true under "fi", the key that
                                   // MyApplication.isPrivacyAgreed reads. Until this runs,
                                   // initPangleSdkIfNeeded returns without starting the ad SDK.
                                   SharePreferenceUtils.put(MainActivity.this,"fi",true);
                            });
//展示dialog
                            dialog.show();
                     }
              });


        tv_msg.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SmsLoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing SmsLoginActivity forward instead of
            // stacking a new one. finish() removes this screen, so Back does not come back to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }
    
    /**
     * 初始化微信API
     */
    private void initWechatAPI() {
        // 获取微信API实例
        wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        // 注册到微信
        wxApi.registerApp(Constants.APP_ID);
        
        Log.d("WechatLogin", "微信API初始化成功，AppID: " + Constants.APP_ID);
    }
    
    /**
     * 启动微信登录
     */
    private void startWechatLogin() {
        // 检查微信是否已安装
        if (!wxApi.isWXAppInstalled()) {
            // Without the WeChat app there is nothing to send the request to, so the method
            // returns early.
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 构造授权请求
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; // 获取用户基本信息
        // The state carries the current time in milliseconds, for example
        // wechat_login_1734521970619, so each request gets a distinct value that WeChat echoes
        // back in its response.
        req.state = "wechat_login_" + System.currentTimeMillis();
        
        // 发送授权请求
        boolean result = wxApi.sendReq(req);
        
        // The boolean only says whether the request was handed to WeChat, not whether the user
        // authorized.
        if (result) {
            Log.d("WechatLogin", "微信授权请求发送成功");
        } else {
            Log.e("WechatLogin", "微信授权请求发送失败");
            Toast.makeText(this, "微信授权请求发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from the login button and from onActivityResult. It sends name and pwd as form fields
     * together with five device fields. timeStamp(true) turns on EasyHttp's timestamp parameter.
     */
    private void requestLogin(final String name, final String pwd) {
        // 添加设备信息到日志
        DeviceInfoUtil.logDeviceInfo();
        
        // 密码放在表单请求体里，不放进地址
        PostRequest postRequest = EasyHttp.post(Constants.host("http://203.0.113.20:6604/login"))
                .params("name", name)
                .params("pwd", pwd)
                .params("device_brand", DeviceInfoUtil.getDeviceBrand())
                .params("device_model", DeviceInfoUtil.getDeviceModel())
                .params("device_android_version", DeviceInfoUtil.getAndroidVersion())
                .params("device_api_level", String.valueOf(DeviceInfoUtil.getApiLevel()))
                .params("device_fingerprint", DeviceInfoUtil.getDeviceFingerprint());
        postRequest.timeStamp(true).execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                // A network or server failure only shows a toast, and the user stays on this
                // screen to retry.
                Log.e("MainActivity", "登录失败: " + e.getMessage());
                Toast.makeText(MainActivity.this, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // An empty body is treated as a failed login.
                    if (StringUtil.isEmpty(response)) {
                        Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    } else {
                        // fromJson returns null for a literal JSON null body, which the else
                        // branch below handles. Malformed JSON throws and ends in the catch.
                        UserDetaiBean userBean = new Gson().fromJson(response, UserDetaiBean.class);
                        // 打印服务器返回的原始数据
                        Log.d("LoginType", "[登录方式] 服务器返回原始数据: " + response);
                        if (userBean != null) {
                            // 打印解析后的数据
                            Log.d("LoginType", "[登录方式] 解析后的用户数据: id=" + userBean.id + ", name=" + userBean.name);
                            // 确保用户账号正确设置
                            if (userBean.name == null || userBean.name.isEmpty()) {
                                // Falling back to the typed account keeps name filled, and
                                // MyApplication's admin checks compare against that name.
                                Log.d("LoginType", "[登录方式] 服务器返回的name为空，使用用户输入的账号: " + name);
                                userBean.name = name;
                            }
                            // 设置登录类型为 account
                            userBean.login_type = "account";
                            Log.d("LoginType", "[登录方式] 账号密码登录成功，设置login_type=account, 账号=" + userBean.name + ", 用户ID=" + userBean.id);
                            // The process-wide user is set before navigating, so the next screen
                            // can read it at once. The same JSON under "user" is what
                            // MyApplication.loadUserDataFromLocal restores on the next launch.
                            MyApplication.mUserData = userBean;
                            SharePreferenceUtils.put(MainActivity.this,"user",new Gson().toJson(userBean));

                            Intent intent = new Intent(MainActivity.this, MainTabActivity.class);
                            // With CLEAR_TOP, any screens above an existing MainTabActivity are
                            // closed, and finish() removes login, so Back from the tabs does not
                            // return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Log.e("LoginType", "[登录方式] 账号密码登录失败: userBean解析为null");
                            Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception during parsing or navigation ends in the same generic failure
                    // toast.
                    Log.e("http", e.toString());
                    Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 123 together with result code 666 starts a login, using the name and
        // pwd extras of the returned Intent.
        if (requestCode == 123 && resultCode == 666) {
            requestLogin(data.getStringExtra("name"), data.getStringExtra("pwd"));
        }
    }
}
