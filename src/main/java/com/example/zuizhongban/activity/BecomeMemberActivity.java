/*
 * Shows membership plans fetched from the server, lets the user pick one plan and a payment
 * channel, starts an Alipay or WeChat payment, and after success asks a server to extend the
 * user's membership. initView loads the plan list, and initAdapter fills a three-column grid with
 * the first plan preselected. The pay button copies the highlighted plan into selectBean, requests
 * a signed order and hands it to the payment SDK. Three success paths lead to requestPaySuccess:
 * the Alipay handler, the WeChat callback and any PayEvent from EventBus. requestPaySuccess picks
 * a server by login type, and handleVipPurchaseSuccess then replaces MyApplication.mUserData,
 * saves it locally and closes the screen.
 */
package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MemberDataAdapter;
import com.example.zuizhongban.bean.AliPayBean;
import com.example.zuizhongban.bean.PayEvent;
import com.example.zuizhongban.bean.PayResult;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.bean.VipBean;
import com.example.zuizhongban.bean.WxPayBean;
import com.example.zuizhongban.util.StartSnapHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xgr.easypay.EasyPay;
import com.xgr.easypay.callback.IPayCallback;
import com.xgr.wechatpay.wxpay.WXPay;
import com.xgr.wechatpay.wxpay.WXPayInfoImpli;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the snap helper's position callback so the price and duration labels can follow the
 * card in view.
 */
public class BecomeMemberActivity extends BasePayActivity implements StartSnapHelper.FirstCompleteVisiblePosition {

    private RecyclerView mRecyclerView;
    private TextView tv_member_price;
    private TextView tv_member_use_bag;
    /**
     * Acts as the pay button: its click handler in initView starts the whole payment flow.
     */
    private
    TextView tv_login;
    private TextView tv_current_plan; // 显示当前用户套餐
    /**
     * Starts as an empty list and is replaced only by a non-empty server list, so isEmpty tells
     * whether plans have loaded.
     */
    private List<VipBean> mMemberData;
    private MemberDataAdapter adapter;
    /**
     * Index of the card reported by getPosition, with -1 clamped to 0, used to fill the price and
     * duration labels.
     */
    private int mCardPosition;
    private RadioGroup rg;//支付方式
    private int type = 0;//0支付宝 1微信
    /**
     * Set when the pay button is clicked and read again by requestPaySuccess after payment, so it
     * must stay valid across the asynchronous payment.
     */
    private VipBean selectBean;
    /**
     * Signed Alipay order string from /getAliPay, consumed by payRunnable on its worker thread.
     */
    private String orderInfo = "";

    // 支持外部调用的方法
    public static void startForPayment(android.content.Context context, String planName, String duration, double price, int paymentType) {
        // Builds an explicit intent carrying plan name, duration, price, payment channel and a
        // from_vip_dialog flag, then starts this activity from the given context.
        Intent intent = new Intent(context, BecomeMemberActivity.class);
        intent.putExtra("from_vip_dialog", true);
        intent.putExtra("plan_name", planName);
        intent.putExtra("plan_duration", duration);
        intent.putExtra("plan_price", price);
        intent.putExtra("payment_type", paymentType); // 0=支付宝, 1=微信
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_member);
        
        // 注册EventBus监听支付事件
        EventBus.getDefault().register(this);
        
        // The activity is already registered with EventBus here, and onDestroy undoes it. initView
        // must run before handleUserPlanInfo because that method writes to tv_current_plan, which
        // initView looks up.
        initView();
        
        // 处理传入的用户套餐信息
        handleUserPlanInfo();
    }
    
    /**
     * 处理用户套餐信息显示
     */
    private void handleUserPlanInfo() {
        // The user_* extras are only logged. The label shows current_plan and falls back to 非会员
        // when it is null or empty, so an intent with no extras shows 非会员. The null check on
        // tv_current_plan covers a layout without that view.
        Intent intent = getIntent();
        if (intent != null) {
            String currentPlan = intent.getStringExtra("current_plan");
            int userVip = intent.getIntExtra("user_vip", 0);
            String userVipDate = intent.getStringExtra("user_vip_date");
            boolean userIsAdmin = intent.getBooleanExtra("user_is_admin", false);
            
            Log.d("BecomeMember", "当前用户计划: " + currentPlan);
            Log.d("BecomeMember", "VIP状态: " + userVip + ", VIP日期: " + userVipDate + ", 管理员: " + userIsAdmin);
            
            // 更新UI显示当前用户套餐信息
            if (tv_current_plan != null) {
                if (currentPlan != null && !currentPlan.isEmpty()) {
                    tv_current_plan.setText(currentPlan);
                } else {
                    tv_current_plan.setText("非会员");
                }
            }
        }
    }
    
    // EventBus事件处理 - 支付成功后通知服务器
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayEvent(PayEvent payEvent) {
        // Any PayEvent posted on the default bus is delivered on the main thread and triggers the
        // same server update as the in-activity success paths; the event's contents are not read.
        requestPaySuccess();
    }
    
    // 统一的VIP购买成功处理方法
    private void requestPaySuccess() {
        // Relies on selectBean having been set by the pay button handler. Removing 个 turns 1个月
        // into 1月. A user counts as WeChat when login_type is wechat or when any non-empty openid
        // exists, whatever login_type says. That branch receives 永久 unchanged, while the
        // main-server branch turns 永久 into 100年, the same form the order requests use.
        String date = selectBean.date.replace("个", "");
        
        // 根据用户登录方式选择不同的服务器
        if ("wechat".equals(MyApplication.mUserData.login_type) || 
            (MyApplication.mUserData.openid != null && !MyApplication.mUserData.openid.isEmpty())) {
            
            // 微信用户使用微信服务器
            updateWechatUserVip(date);
            
        } else {
            // 账号和手机号用户使用主服务器，永久套餐按"100年"传递
            updateMainServerUserVip("永久".equals(date) ? "100年" : date);
        }
    }
    
    /**
     * 更新微信用户VIP状态
     */
    private void updateWechatUserVip(String date) {
        // Turns the duration into a month count for the WeChat server and keeps 永久 as it is.
        // Traces: 1年 or 12 gives 12; 1 or 1月 gives 1; 3月 keeps the digits 3 and yields 3; 2年 gives
        // 2 × 12 = 24. Text with no digits keeps the default 1.
        Log.d("PaySuccess", "更新微信用户VIP状态，用户ID: " + MyApplication.mUserData.id + ", 时长: " + date);
        
        // 转换日期格式
        String vipDate = "永久";
        if (!"永久".equals(date)) {
            if ("1年".equals(date) || "12".equals(date)) {
                vipDate = "12";
            } else {
                vipDate = "1";
                if (!"1".equals(date) && !"1月".equals(date)) {
                    // Keeps only digits, so 6月 becomes 6 before the year check decides whether to
                    // multiply by 12.
                    String digits = date.replaceAll("[^0-9]", "");
                    // 如果提取到数字，检查是否包含"年"字
                    if (!digits.isEmpty()) {
                        // A digit run too long for an int makes parseInt throw
                        // NumberFormatException, which is not caught in this method.
                        int months = Integer.parseInt(digits);
                        if (date.contains("年")) {
                            months = months * 12; // 年转月
                        }
                        vipDate = String.valueOf(months);
                    }
                }
            }
        }
        
        Log.d("PaySuccess", "微信服务器VIP参数: " + vipDate);
        
        // Posts to a fixed absolute address passed through Constants.host, unlike the main-server
        // call, which uses a relative path.
        EasyHttp.post(Constants.host("http://203.0.113.10:9081/getPaySuccess"))
                .params("userId", "" + MyApplication.mUserData.id)
                .params("date", vipDate)
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        // Failures only log and toast: mUserData is left unchanged and the screen
                        // stays open.
                        Log.e("PaySuccess", "微信用户VIP购买处理失败: " + e.getMessage());
                        runOnUiThread(() -> {
                            Toast.makeText(BecomeMemberActivity.this, "VIP购买处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onSuccess(String res) {
                        Log.d("PaySuccess", "微信用户VIP购买成功响应: " + res);
                        // The raw body goes to the shared parser; the label is used only in its
                        // log line.
                        handleVipPurchaseSuccess(res, "微信用户");
                    }
                });
    }
    
    /**
     * 更新主服务器用户VIP状态
     */
    private void updateMainServerUserVip(String date) {
        Log.d("PaySuccess", "更新主服务器用户VIP状态，用户ID: " + MyApplication.mUserData.id + ", 时长: " + date);
        
        // Relative path, resolved against EasyHttp's configured base URL.
        EasyHttp.post("/getPaySuccess")
                .params("userId", "" + MyApplication.mUserData.id)
                .params("date", date)
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("PaySuccess", "主服务器VIP购买处理失败: " + e.getMessage());
                        runOnUiThread(() -> {
                            Toast.makeText(BecomeMemberActivity.this, "VIP购买处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onSuccess(String res) {
                        Log.d("PaySuccess", "主服务器VIP购买成功响应: " + res);
                        handleVipPurchaseSuccess(res, "主服务器用户");
                    }
                });
    }
    
    /**
     * 统一处理VIP购买成功后的逻辑
     */
    private void handleVipPurchaseSuccess(String response, String userType) {
        // Accepts two response shapes: a bare user object, or an envelope with code, message and
        // data. A bare object with a positive id is used directly. Otherwise the envelope is
        // tried: code 0 takes data as the user, and any other code throws with the server's
        // message. If neither shape yields a positive id, for example an envelope with no code
        // field, the method throws 用户数据解析失败. Every failure ends in the outer catch as a short
        // toast.
        try {
            Gson gson = new Gson();
            UserDetaiBean updatedUserData = null;
            
            // 尝试直接解析为UserDetaiBean
            try {
                updatedUserData = gson.fromJson(response, UserDetaiBean.class);
                
                // 如果直接解析失败，尝试解析服务器标准格式
                if (updatedUserData == null || updatedUserData.id <= 0) {
                    com.google.gson.JsonObject jsonResponse = gson.fromJson(response, com.google.gson.JsonObject.class);
                    
                    // 检查服务器返回格式: {"code": 0, "message": "...", "data": {...}}
                    if (jsonResponse.has("code")) {
                        int code = jsonResponse.get("code").getAsInt();
                        if (code == 0) {
                            // 成功，解析data字段
                            com.google.gson.JsonObject dataObject = jsonResponse.getAsJsonObject("data");
                            // A missing data field makes getAsJsonObject return null, and Gson
                            // then returns null, which leads to the 用户数据解析失败 exception below.
                            updatedUserData = gson.fromJson(dataObject, UserDetaiBean.class);
                        } else {
                            // 失败，获取错误信息
                            String message = jsonResponse.get("message").getAsString();
                            throw new Exception("VIP购买失败: " + message);
                        }
                    }
                }
            } catch (Exception parseEx) {
                // 记录解析错误，显示具体原因
                Log.w("PaySuccess", "解析响应格式异常，尝试其他格式: " + parseEx.getMessage());
                // Rethrowing sends every parse problem, including a non-zero code, to the outer
                // catch, so the toast shows the specific message.
                throw parseEx; // 重新抛出异常，显示具体错误
            }
            
            // Blank fields in the server's copy are filled from the current user so the login
            // channel stays detectable, because requestPaySuccess and getUserSource read
            // login_type and openid.
            if (updatedUserData != null && updatedUserData.id > 0) {
                // 保持原有的登录方式信息（如果服务器返回的数据缺失）
                if (MyApplication.mUserData != null) {
                    // 保持原有的登录方式信息
                    if (MyApplication.mUserData.login_type != null && 
                        (updatedUserData.login_type == null || updatedUserData.login_type.isEmpty())) {
                        Log.d("LoginType", "[登录方式] VIP购买后保留原login_type: " + MyApplication.mUserData.login_type);
                        updatedUserData.login_type = MyApplication.mUserData.login_type;
                    }
                    
                    // 保持原有的openid信息
                    if (MyApplication.mUserData.openid != null && 
                        (updatedUserData.openid == null || updatedUserData.openid.isEmpty())) {
                        Log.d("LoginType", "[登录方式] VIP购买后保留原openid");
                        updatedUserData.openid = MyApplication.mUserData.openid;
                    }
                    
                    // 保持用户名称信息
                    if (MyApplication.mUserData.name != null && 
                        (updatedUserData.name == null || updatedUserData.name.isEmpty())) {
                        updatedUserData.name = MyApplication.mUserData.name;
                    }
                    
                    // 保持微信昵称信息
                    if (MyApplication.mUserData.wechat_nickname != null && 
                        (updatedUserData.wechat_nickname == null || updatedUserData.wechat_nickname.isEmpty())) {
                        updatedUserData.wechat_nickname = MyApplication.mUserData.wechat_nickname;
                    }
                }
                
                // 更新用户信息
                MyApplication.mUserData = updatedUserData;
                
                // 保存完整的用户数据到本地
                MyApplication.saveUserDataToLocal(this);
                
                // Copied into an effectively final local so the UI lambda can capture it.
                UserDetaiBean finalUserData = updatedUserData;
                // 在主线程显示成功消息
                runOnUiThread(() -> {
                    String successMessage;
                    // Message order: admin first, then vip == 1, where a vip_date containing 2099
                    // is reported as permanent and any other date is shown. Any other state gets a
                    // generic message.
                    if (finalUserData.isAdmin) {
                        successMessage = "管理员身份确认，已获得永久会员权限！";
                    } else if (finalUserData.vip == 1) {
                        if (finalUserData.vip_date != null && finalUserData.vip_date.contains("2099")) {
                            successMessage = "永久VIP购买成功！";
                        } else {
                            successMessage = "VIP购买成功！到期时间: " + finalUserData.vip_date;
                        }
                    } else {
                        successMessage = "购买成功！";
                    }
                    
                    Toast.makeText(BecomeMemberActivity.this, successMessage, Toast.LENGTH_LONG).show();
                    
                    // 记录日志
                    String displayName = finalUserData.getDisplayName();
                    // finish runs only on this success path; every failure path leaves the screen
                    // open for another try.
                    Log.d("PaySuccess", userType + "VIP购买完成，用户: " + displayName + 
                          ", VIP状态: " + finalUserData.vip + 
                          ", 管理员: " + finalUserData.isAdmin);
                    
                    // 返回上一页面
                    finish();
                });
                
            } else {
                throw new Exception("用户数据解析失败");
            }
            
        } catch (Exception e) {
            Log.e("PaySuccess", "处理VIP购买响应失败: " + e.getMessage());
            runOnUiThread(() -> {
                Toast.makeText(BecomeMemberActivity.this, "VIP购买处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Runs on the worker thread that the pay button starts, because PayTask.payV2 blocks until the
     * Alipay flow ends. It reads orderInfo from the field, so the field must be assigned before
     * the thread starts. It posts the result map to mHandler instead of touching views.
     */
    Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, String> result = new PayTask(BecomeMemberActivity.this).payV2(orderInfo, true);

            Message msg = new Message();
            // handleMessage does not branch on what; it treats every message it gets as a payment
            // result map.
            msg.what = 123;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Created during activity construction on the main thread with the no-argument constructor, so
     * handleMessage runs on the main thread, where toasts and requestPaySuccess can touch the UI.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Log.e("hao", msg.obj + "");
            // The cast assumes msg.obj is the map that payRunnable posted.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            String resultInfo = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultInfo, "9000")) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                Toast.makeText(BecomeMemberActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                Log.e("hao", "支付成功");
                // Only this branch reaches the server update. Every other status only logs, so a
                // cancelled or failed payment leaves membership and the screen untouched.
                requestPaySuccess();
            } else {
                // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                Log.e("hao", "支付失败");
            }
        }
    };

    /**
     * The three Alipay hooks inherited from the base class only log. The result of this screen's
     * own Alipay flow arrives through mHandler instead.
     */
    @Override
    protected void alipayConfirm(PayResult payResult) {
        Log.e("hao", "alipayConfirm: " + payResult.toString());

    }

    @Override
    protected void alipayFail(PayResult payResult) {
        Log.e("hao", "alipayFail: " + payResult.toString());


    }

    @Override
    protected void alipaySuccess(PayResult payResult) {
        Log.e("hao", "alipaySuccess: " + payResult.toString());


    }

    /**
     * Binds views, starts the asynchronous plan fetch, and wires the pay button, the
     * payment-channel radio group and the agreement link. Clicks can arrive before the fetch
     * returns, which is why the pay button first checks mMemberData.
     */
    private void initView() {
        mRecyclerView = findViewById(R.id.rv_member_data);
        tv_member_price = findViewById(R.id.tv_member_price);
        tv_member_use_bag = findViewById(R.id.tv_member_use_bag);
        tv_login = findViewById(R.id.tv_login);
        tv_current_plan = findViewById(R.id.tv_current_plan); // 套餐显示TextView
        rg = findViewById(R.id.rg);
        // Starting with an empty list lets the pay button's isEmpty guard work before the server
        // list arrives.
        mMemberData = new ArrayList<>();

        //获取VIP套餐列表
        EasyHttp.get("/getVipList")
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("http", "获取VIP列表失败: " + e.toString());
                        Toast.makeText(BecomeMemberActivity.this, "获取VIP套餐列表失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            Log.d("VipList", "收到VIP列表响应: " + s);
                            
                            // TypeToken keeps the List<VipBean> element type for Gson. A body that
                            // is not a JSON array throws and lands in the catch below.
                            Type listType = new TypeToken<List<VipBean>>() {
                            }.getType();
                            List<VipBean> vipList = new Gson().fromJson(s, listType);
                            
                            if (vipList != null && !vipList.isEmpty()) {
                                // The field is replaced only with a non-empty list. A null or
                                // empty result keeps the empty list, so no grid is built and the
                                // pay button does nothing.
                                mMemberData = vipList;
                                
                                // 为每个VIP套餐添加默认名称（根据date字段）
                                for (VipBean vip : mMemberData) {
                                    // 将"100年"转换为"永久"显示
                                    if ("100年".equals(vip.date)) {
                                        // 100年 from the server is shown as 永久. Both order requests
                                        // and the main-server success call turn 永久 back into 100年
                                        // before sending.
                                        vip.date = "永久";
                                    }
                                    
                                    if (vip.name == null || vip.name.isEmpty()) {
                                        // Default names cover only these three exact dates; any
                                        // other date keeps its null or empty name.
                                        if ("1个月".equals(vip.date)) {
                                            vip.name = "月度会员";
                                        } else if ("1年".equals(vip.date)) {
                                            vip.name = "年度会员";
                                        } else if ("永久".equals(vip.date)) {
                                            vip.name = "永久会员";
                                        }
                                    }
                                }
                                
                                // The adapter is built only once the list is final, which also
                                // makes adapter non-null whenever mMemberData is non-empty.
                                initAdapter();
                                Log.d("VipList", "成功加载" + mMemberData.size() + "个VIP套餐");
                            } else {
                                Toast.makeText(BecomeMemberActivity.this, "VIP套餐列表为空", Toast.LENGTH_SHORT).show();
                            }
                            
                        } catch (Exception e) {
                            Log.e("http", "解析VIP列表失败: " + e.toString());
                            Toast.makeText(BecomeMemberActivity.this, "解析VIP套餐数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                
        tv_login.setOnClickListener(view -> {
            // Returns before plans load, which also keeps the adapter access below from running
            // while adapter is still null.
            if (mMemberData.isEmpty())
                return;
                
            // 验证用户登录状态
            if (!isUserDataValid()) {
                Toast.makeText(this, "用户信息无效，请重新登录", Toast.LENGTH_LONG).show();
                Log.e("Payment", "用户数据无效，无法发起支付");
                return;
            }
                
            // Takes the last item flagged select. initAdapter preselects the first item and each
            // item tap clears every other flag, so this is the highlighted plan.
            for (VipBean data : adapter.getData()) {
                if (data.select) {
                    selectBean = data;
                }
            }
            
            // 获取用户来源标识
            String userSource = getUserSource();
            Log.d("Payment", "发起支付, userId=" + MyApplication.mUserData.id + 
                  ", userSource=" + userSource);
            
            // type follows the radio group: 0 requests an Alipay order string, and any other value
            // requests a WeChat prepay set. Both branches send the same userId, money, vip_date
            // and user_source; for example, a plan dated 1个月 is sent as 1月, and 永久 as 100年.
            if (type == 0) {

                // 去掉"个"，如"1个月"转为"1月"
                String vipDateToSend = selectBean.date.replace("个", "");
                
                // 永久套餐按"100年"传递
                if ("永久".equals(vipDateToSend)) {
                    vipDateToSend = "100年";
                }
                
                EasyHttp.get("/getAliPay")
                        .params("userId", "" + MyApplication.mUserData.id)
                        .params("money", "" + selectBean.price)
                        .params("vip_date", vipDateToSend)
                        .params("user_source", userSource)
                        .timeStamp(true)
                        .execute(new SimpleCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                Log.e("AliPay", "支付宝接口失败: " + e.getMessage());
                                Toast.makeText(BecomeMemberActivity.this, 
                                    "支付接口暂时不可用，请联系管理员", 
                                    Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onSuccess(String s) {

                                try {
                                    // 检查服务器返回错误
                                    if (s.contains("\"code\":-1") || s.contains("\"error\"")) {
                                        Log.e("AliPay", "服务器返回错误: " + s);
                                        Toast.makeText(BecomeMemberActivity.this, 
                                            "账号信息异常，请退出后重新登录再支付", 
                                            Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    
                                    Gson gson = new Gson();
                                    // A missing or empty data field gives the retry toast. A null
                                    // parse result, as from an empty body, throws when data.data
                                    // is read and lands in the catch.
                                    AliPayBean data = gson.fromJson(s, AliPayBean.class);
                                    // 检查解析结果
                                    if (data.data != null && !data.data.isEmpty()) {
                                        orderInfo = data.data;
                                        
                                        //开启子线程调用支付接口
                                        Thread payThread = new Thread(payRunnable);
                                        // A new thread is started for each click; the outcome
                                        // returns asynchronously through mHandler.
                                        payThread.start();
                                    } else {
                                        Toast.makeText(BecomeMemberActivity.this, 
                                            "支付订单生成失败，请重试", 
                                            Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Log.e("http", e.toString());
                                    Toast.makeText(BecomeMemberActivity.this, "支付订单生成失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

            } else {
                // 去掉"个"，如"1个月"转为"1月"
                String vipDateToSend = selectBean.date.replace("个", "");
                
                // 永久套餐按"100年"传递
                if ("永久".equals(vipDateToSend)) {
                    vipDateToSend = "100年";
                }
                
                EasyHttp.get("/getWxPay")
                        .params("userId", "" + MyApplication.mUserData.id)
                        .params("money", "" + selectBean.price)
                        .params("vip_date", vipDateToSend)
                        .params("user_source", userSource)
                        .timeStamp(true)
                        .execute(new SimpleCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                Log.e("WxPay", "微信支付接口失败: " + e.getMessage());
                                Toast.makeText(BecomeMemberActivity.this, 
                                    "支付接口暂时不可用，请联系管理员", 
                                    Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onSuccess(String s) {
                                try {
                                    // 检查服务器返回null或错误
                                    if (s == null || s.equals("null") || s.isEmpty()) {
                                        Log.e("WxPay", "服务器返回空");
                                        Toast.makeText(BecomeMemberActivity.this, 
                                            "支付服务暂不可用，请稍后再试", 
                                            Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    
                                    if (s.contains("\"code\":-1") || s.contains("\"error\"")) {
                                        Log.e("WxPay", "服务器返回错误: " + s);
                                        Toast.makeText(BecomeMemberActivity.this, 
                                            "账号信息异常，请退出后重新登录再支付", 
                                            Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    
                                    Gson gson = new Gson();
                                    WxPayBean data = gson.fromJson(s, WxPayBean.class);
                                    
                                    // appid is the only field checked; the other prepay fields are
                                    // passed on exactly as received.
                                    if (data == null || data.appid == null) {
                                        Toast.makeText(BecomeMemberActivity.this, 
                                            "支付订单生成失败，请重试", 
                                            Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    
                                    // The global app id is taken from each response and set before
                                    // EasyPay.pay runs.
                                    Constants.APP_ID = data.appid; //设置微信APP_ID

                                    WXPay wxPay = WXPay.getInstance();
                                    WXPayInfoImpli wxPayInfoImpli = new WXPayInfoImpli();
                                    wxPayInfoImpli.setTimestamp(data.timestamp);
                                    wxPayInfoImpli.setSign(data.sign);
                                    wxPayInfoImpli.setPrepayId(data.prepayId);
                                    wxPayInfoImpli.setPartnerid(data.partnerId);
                                    wxPayInfoImpli.setAppid(data.appid);
                                    wxPayInfoImpli.setNonceStr(data.nonceStr);
                                    wxPayInfoImpli.setPackageValue(data.packageVal);
                                    // On success the callback calls requestPaySuccess directly;
                                    // failure and cancel only log, and the screen stays open.
                                    EasyPay.pay(wxPay, BecomeMemberActivity.this, wxPayInfoImpli, new IPayCallback() {
                                        @Override
                                        public void success() {
                                            Log.d("WxPay", "微信支付成功");
                                            requestPaySuccess(); // 统一处理支付成功逻辑
                                        }

                                        @Override
                                        public void failed(int // 错误码值
                                                           errcode, String errmsg) {
                                            Log.e("WxPay", "微信支付失败: " + errmsg);
                                            // 不显示Toast，只记录日志
                                        }

                                        @Override
                                        public void cancel() {
                                            Log.d("WxPay", "微信支付取消");
                                        }

                                    });
                                } catch (Exception e) {
                                    Log.e("http", e.toString());
                                    Toast.makeText(BecomeMemberActivity.this, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        // An unknown id leaves type unchanged. The default 0 means Alipay until the user picks
        // rb2.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rb1) {
                    type = 0;
                } else if (i == R.id.rb2) {
                    type = 1;
                }
            }
        });

        findViewById(R.id.tv_xy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The agreement dialog is inflated again on every click and loads an HTML page
                // into a WebView with JavaScript enabled. Setting a WebViewClient keeps link
                // navigation inside the WebView.
                View dialogView = LayoutInflater.from(BecomeMemberActivity.this).inflate(R.layout.dialog_vip_xy, null);
                WebView webview_vip = dialogView.findViewById(R.id.webview_vip);
                TextView tv_cancel = dialogView.findViewById(R.id.tv_cancel);
                TextView tv_confirm = dialogView.findViewById(R.id.tv_confirm);
                webview_vip.getSettings().setJavaScriptEnabled(true);
                webview_vip.setWebViewClient(new WebViewClient(){

                });
                webview_vip.loadUrl(Constants.host("http://203.0.113.10/ChangeVoiceVIP.html"));


                Dialog dialog = new Dialog(BecomeMemberActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(dialogView);
                window.setGravity(Gravity.CENTER);//设置位置居中
                //设置对话框宽高
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                //动画
                window.setWindowAnimations(R.style.dialogAnim);
                // Outside taps do not close the dialog. Both buttons only dismiss it, so
                // confirming records nothing.
                dialog.setCanceledOnTouchOutside(false);
                //设置点击事件
                tv_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });


    }

    private void initAdapter() {
        //适配器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Uses a three-column grid. Selection lives in each VipBean.select flag rather than in the
        // adapter.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // 安全地初始化第一个选项为选中状态
        if (!mMemberData.isEmpty()) {
            // Preselecting index 0 ensures the pay button finds a selected plan even if the user
            // never taps one.
            mMemberData.get(0).select = true;
        }
        adapter = new MemberDataAdapter(R.layout.item_member_data, mMemberData);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // Sets select on the tapped position, clears it everywhere else and redraws every
                // item. For example, tapping position 2 in a list of three leaves only item 2
                // flagged.
                for (int i = 0; i < adapter.getData().size(); i++) {
                    if (i == position) {
                        ((VipBean) adapter.getData().get(i)).select = true;
                    } else {
                        ((VipBean) adapter.getData().get(i)).select = false;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Receives the first fully visible card position, and -1 maps to 0. It indexes mMemberData
     * directly, so the list must hold at least position + 1 plans; with an empty list even index 0
     * is out of range.
     */
    @Override
    public void getPosition(int position) {
        if (position == -1) {
            mCardPosition = 0;
        } else {
            mCardPosition = position;
        }
        tv_member_price.setText("￥ " + mMemberData.get(mCardPosition).price);
        tv_member_use_bag.setText(mMemberData.get(mCardPosition).date);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消EventBus注册
        EventBus.getDefault().unregister(this);
    }

    /**
     * 获取用户来源标识
     * @return "1" 表示微信用户，"2" 表示账号/手机号用户
     */
    private String getUserSource() {
        // login_type decides first: wechat gives 1, and mobile or account give 2 even when an
        // openid exists. Only a null or other type falls back to openid, and a null user gives 2.
        // requestPaySuccess checks openid alongside login_type instead, so a mobile user with an
        // openid is 2 here but uses the WeChat server after payment.
        if (MyApplication.mUserData == null) {
            return "2"; // 默认为账号用户
        }
        
        String loginType = MyApplication.mUserData.login_type;
        
        // 根据login_type判断用户来源
        if ("wechat".equals(loginType)) {
            return "1"; // 微信用户
        } else if ("mobile".equals(loginType) || "account".equals(loginType)) {
            return "2"; // 账号/手机号用户
        } else {
            // 其他情况，根据openid判断
            if (MyApplication.mUserData.openid != null && !MyApplication.mUserData.openid.isEmpty()) {
                return "1"; // 微信用户
            } else {
                return "2"; // 默认为账号用户
            }
        }
    }
    
    /**
     * 验证用户数据是否有效
     */
    private boolean isUserDataValid() {
        // Only null user data or a non-positive id fails. login_type and openid are logged but not
        // required, and openid is logged only as present or absent, never its value.
        if (MyApplication.mUserData == null) {
            Log.e("UserValidation", "用户数据为null");
            return false;
        }
        
        if (MyApplication.mUserData.id <= 0) {
            Log.e("UserValidation", "用户ID无效: " + MyApplication.mUserData.id);
            return false;
        }
        
        // 记录用户关键信息用于调试
        Log.d("UserValidation", "用户数据有效, id=" + MyApplication.mUserData.id + 
              ", login_type=" + MyApplication.mUserData.login_type +
              ", openid=" + (MyApplication.mUserData.openid != null ? "有" : "无"));
        
        return true;
    }
}
