/*
 * Shows a one-time VIP purchase dialog to a logged-in user who is neither an admin nor a VIP, then
 * runs the purchase from start to finish. checkAndShow checks MyApplication.mUserData and a
 * per-user SharedPreferences flag, builds the dialog (views, window, looping video, click
 * listeners) and records the user as shown. The pay button turns the selected plan index and
 * payment type into a server order request, then hands off to the Alipay SDK on a worker thread or
 * to EasyPay for WeChat. Payment success calls a /getPaySuccess endpoint chosen by login type, and
 * its response replaces and saves the global user before the dialog closes; failures re-enable the
 * button through the main-thread handler.
 */
package com.example.zuizhongban.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;

import com.alipay.sdk.app.PayTask;
import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.AliPayBean;
import com.example.zuizhongban.bean.PayResult;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.bean.WxPayBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xgr.easypay.EasyPay;
import com.xgr.easypay.callback.IPayCallback;
import com.xgr.wechatpay.wxpay.WXPay;
import com.xgr.wechatpay.wxpay.WXPayInfoImpli;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.util.Map;

/**
 * VIP开通引导弹窗管理类
 * 负责在用户首次登录非会员状态时显示VIP开通引导弹窗
 * 包含视频播放、三档套餐选择、支付方式选择等功能
 * 
 * 用户可以随时关闭弹窗
 */
public class VipStartupDialog {

    private static final String TAG = "VipStartupDialog";
    /**
     * The flag key gets "_" plus the user id appended, so each account has its own shown flag; for
     * user 42 the key is vip_dialog_shown_42.
     */
    private static final String PREF_VIP_DIALOG_SHOWN = "vip_dialog_shown";
    private static final int MIN_PLAY_TIME = 3000; // 最小播放时间（毫秒），未使用

    // VIP开通视频URL
    private static final String VIDEO_URL = "http://203.0.113.10/videos/open.mp4";

    /**
     * Must be an Activity when paying, because both payment paths cast it to Activity for the
     * SDKs; it is also used for resources, toasts and preferences.
     */
    private Context context;
    private Dialog dialog;
    /**
     * Main-thread handler that moves button resets, toasts and dismissal onto the UI thread from
     * network and payment callbacks; dismiss clears whatever is still queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean canClose = false;

    // UI组件
    private VideoView videoView;
    private ProgressBar progressLoading;
    private ImageView ivClose;
    private LinearLayout btnPay;
    private RadioGroup rgPayment;
    private CardView cardMonthly, cardYearly, cardLifetime;
    private View layoutAlipay, layoutWechat;

    // 当前选中的套餐：0-月, 1-年, 2-永久
    private int selectedPlan = 0;

    // 支付方式：0-支付宝, 1-微信
    private int paymentType = 0;

    // 套餐价格
    private static final String[] PLAN_NAMES = {"月度会员", "年度会员", "永久"};
    /**
     * Indexed by selectedPlan in parallel with PLAN_NAMES and PLAN_PRICES, so all three arrays
     * must keep the same order: 0 month, 1 year, 2 lifetime. These strings also become the
     * vip_date and date request values after "个" is removed.
     */
    private static final String[] PLAN_DURATIONS = {"1个月", "1年", "永久"};
    /**
     * Sent as the money parameter by concatenating a double with a string, so the yearly price 38
     * goes out as "38.0".
     */
    private static final double[] PLAN_PRICES = {18, 38, 88};

    // 支付相关
    private String orderInfo = "";

    /**
     * 支付结果处理Handler
     */
    private Handler payHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Receives the map returned by PayTask.payV2 from the worker thread in
            // startAlipayPayment, tagged with what 123; other what values are ignored. Only
            // resultStatus "9000" leads to handlePaymentSuccess; every other status resets the pay
            // button and shows a toast, with "6001" and "6002" getting their own text and anything
            // else falling to the generic failure text.
            if (msg.what == 123) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "支付宝支付成功");
                    // 支付成功处理
                    handlePaymentSuccess();
                } else {
                    Log.e(TAG, "支付宝支付失败或取消: " + resultStatus);
                    resetPayButton();
                    // 支付失败或取消
                    String errorMessage;
                    switch (resultStatus) {
                        case "6001":
                            errorMessage = "支付已取消";
                            break;
                        case "6002":
                            errorMessage = "网络连接出错";
                            break;
                        case "4000":
                        default:
                            errorMessage = "支付失败";
                            break;
                    }
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Nothing is built here; the views and the Dialog are created by the first checkAndShow call
     * that passes both checks.
     */
    public VipStartupDialog(Context context) {
        this.context = context;
    }

    /**
     * 检查并显示VIP开通弹窗
     * 仅在非VIP用户且未显示过的情况下显示
     * 管理员（isAdmin=true）不显示弹窗
     */
    public void checkAndShow() {
        // The order of the two checks matters: the per-user flag is only consulted for a logged-in
        // user who is neither VIP nor admin, and hasShownDialog reads mUserData again on its own.
        if (!shouldShowDialog()) {
            Log.d(TAG, "用户已是VIP或管理员，不显示弹窗");
            return;
        }

        if (hasShownDialog()) {
            Log.d(TAG, "VIP弹窗已经显示过，不再重复显示");
            return;
        }

        Log.d(TAG, "用户非会员且弹窗未显示过，显示VIP弹窗");
        // The flag is written right after showing, not on payment, so closing the dialog without
        // paying still keeps it from appearing again for this user until resetDialogShown clears
        // it.
        showDialog();
        markDialogShown();
    }

    /**
     * 检查是否应该显示弹窗
     * 
     * @return true表示应该显示，false表示不应该显示
     */
    private boolean shouldShowDialog() {
        // Reads the global MyApplication.mUserData on each call, so the result follows whoever is
        // logged in at that moment.
        UserDetaiBean user = MyApplication.mUserData;

        // 用户未登录，不显示
        if (user == null) {
            Log.d(TAG, "用户未登录");
            return false;
        }

        // 管理员或VIP用户，不显示
        if (user.isAdmin || user.vip == 1) {
            Log.d(TAG, "用户是管理员或VIP，不显示弹窗");
            return false;
        }

        // 只有非VIP用户才显示
        Log.d(TAG, "非VIP用户，应该显示弹窗");
        return true;
    }

    /**
     * 检查是否已经显示过VIP弹窗
     * 
     * @return true表示已显示过，false表示未显示过
     */
    private boolean hasShownDialog() {
        UserDetaiBean user = MyApplication.mUserData;
        if (user == null) {
            return true; // 用户未登录，视为已显示，不显示弹窗
        }

        // The key must be built the same way here, in markDialogShown and in resetDialogShown, or
        // the three would read and write different flags.
        String userSpecificKey = PREF_VIP_DIALOG_SHOWN + "_" + user.id;
        // A missing key yields the default false; the stored value is cast straight to boolean, so
        // the key must only ever hold a boolean.
        return (boolean) SharePreferenceUtils.get(context, userSpecificKey, false);
    }

    /**
     * 标记已显示VIP弹窗
     */
    private void markDialogShown() {
        UserDetaiBean user = MyApplication.mUserData;
        // Without a logged-in user nothing is stored, which matches hasShownDialog treating that
        // case as already shown.
        if (user == null) {
            return;
        }

        String userSpecificKey = PREF_VIP_DIALOG_SHOWN + "_" + user.id;
        SharePreferenceUtils.put(context, userSpecificKey, true);
        Log.d(TAG, "已标记用户 " + user.id + " 的VIP弹窗已显示");
    }

    /**
     * 重置指定用户的VIP弹窗显示状态
     * 
     * @param context 上下文
     * @param userId  用户ID
     */
    public static void resetDialogShown(Context context, int userId) {
        // Static so it can run without a dialog instance; handleVipPurchaseSuccess calls it with
        // the refreshed user's id after a purchase. Writing false means the next checkAndShow for
        // that user depends only on shouldShowDialog.
        String userSpecificKey = PREF_VIP_DIALOG_SHOWN + "_" + userId;
        SharePreferenceUtils.put(context, userSpecificKey, false);
        Log.d(TAG, "已重置用户 " + userId + " 的VIP弹窗显示状态");
    }

    private void showDialog() {
        // Only a dialog that is currently showing blocks this; a dismissed one is replaced by a
        // brand-new Dialog and fresh views below.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_vip_startup, null);

        // The order is required: initViews fills the fields the other steps use, setupDialog
        // creates the Dialog that setupClickListeners searches for the agreement text, and show
        // comes last.
        initViews(view);
        setupDialog(view);
        setupVideo();
        setupClickListeners();

        dialog.show();
        Log.d(TAG, "VIP弹窗已显示");
    }

    private void initViews(View view) {
        // 视频相关
        videoView = view.findViewById(R.id.video_view);
        progressLoading = view.findViewById(R.id.progress_loading);

        // 关闭按钮
        ivClose = view.findViewById(R.id.iv_close);

        // 支付按钮
        btnPay = view.findViewById(R.id.btn_pay);

        // 支付方式
        rgPayment = view.findViewById(R.id.rg_payment);

        // 套餐卡片
        cardMonthly = view.findViewById(R.id.card_monthly);
        cardYearly = view.findViewById(R.id.card_yearly);
        cardLifetime = view.findViewById(R.id.card_lifetime);

        // 支付方式布局
        layoutAlipay = view.findViewById(R.id.layout_alipay);
        layoutWechat = view.findViewById(R.id.layout_wechat);

        // 设置默认选中年度套餐（索引为1）
        selectedPlan = 1;
        // selectedPlan is set to 1 just before this call, which overrides the field default of 0
        // so the yearly card starts highlighted. paymentType is not reset here, so a reused
        // instance keeps the last chosen method, and a fresh one starts on Alipay.
        updateCardSelection();
        // updatePaymentSelection casts the Alipay and WeChat layouts to CardView, so the layout
        // must use CardView for those two ids.
        updatePaymentSelection();

        // 初始化按钮状态（无需等待最小时间，立即可以关闭）
        ivClose.setVisibility(View.VISIBLE);
        // The button starts enabled; after this, only startDirectPayment disables it and only
        // resetPayButton re-enables it.
        btnPay.setEnabled(true);
        btnPay.setAlpha(1.0f);
        canClose = true;
    }

    private void setupDialog(View view) {
        // The content view is set on the window rather than through the Dialog, and it must be
        // attached before setupClickListeners looks up tv_agreement through the dialog.
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(view);
            window.setGravity(Gravity.CENTER);

            // 设置窗口宽高
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.dialogAnim);
        }

        // 禁止点击其他区域关闭弹窗（除了关闭按钮）
        dialog.setCanceledOnTouchOutside(false);

        // 仍然禁用返回键，只能通过关闭按钮关闭
        dialog.setCancelable(false);
    }

    private void setupVideo() {
        try {
            // The hard-coded video address passes through Constants.host before parsing; any
            // exception while setting the URI only hides the spinner and leaves the purchase
            // controls usable.
            Uri videoUri = Uri.parse(Constants.host(VIDEO_URL));
            videoView.setVideoURI(videoUri);

            // 视频准备完成后开始播放
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // The loading spinner stays visible until the player is prepared or reports an
                // error, and both paths hide it.
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "视频准备完成，开始播放");
                    progressLoading.setVisibility(View.GONE);

                    // 设置循环播放
                    mp.setLooping(true);

                    // 开始播放
                    videoView.start();
                }
            });

            // 视频播放错误处理
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so under MediaPlayer's contract
                    // the completion listener is not called for this error and playback is not
                    // restarted.
                    Log.e(TAG, "视频播放错误: what=" + what + ", extra=" + extra);
                    progressLoading.setVisibility(View.GONE);
                    // 错误时也允许继续操作
                    return true; // 返回true表示错误已处理
                }
            });

            // 视频播放完成后重新开始
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarts playback whenever completion is reported; with looping already set
                    // in onPrepared, this is a second path that keeps the video running.
                    Log.d(TAG, "视频播放完成，自动重新播放");
                    videoView.start();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "设置视频播放失败", e);
            progressLoading.setVisibility(View.GONE);
            // 视频加载失败时仍然允许操作
        }
    }

    /**
     * Inside the dialog, the close icon and a completed purchase are the two ways it dismisses
     * itself, because setupDialog disables outside touches and the back key.
     */
    private void setupClickListeners() {
        // 关闭按钮
        ivClose.setOnClickListener(v -> dismiss());

        // 套餐卡片选择 - 点击后只选中，不关闭弹窗
        cardMonthly.setOnClickListener(v -> {
            // Card and payment clicks only change selectedPlan or paymentType and repaint; nothing
            // is sent until the pay button is tapped.
            selectedPlan = 0;
            updateCardSelection();
        });

        cardYearly.setOnClickListener(v -> {
            selectedPlan = 1;
            updateCardSelection();
        });

        cardLifetime.setOnClickListener(v -> {
            selectedPlan = 2;
            updateCardSelection();
        });

        // 支付方式选择
        layoutAlipay.setOnClickListener(v -> {
            paymentType = 0;
            updatePaymentSelection();
        });

        layoutWechat.setOnClickListener(v -> {
            paymentType = 1;
            updatePaymentSelection();
        });

        // 开通按钮
        btnPay.setOnClickListener(v -> {
            // startDirectPayment disables the button, so further taps are ignored until
            // resetPayButton re-enables it.
            startDirectPayment();
        });

        // VIP协议点击
        TextView tvAgreement = dialog.findViewById(R.id.tv_agreement);
        // The agreement link is optional in the layout; if it is absent, no listener is set.
        if (tvAgreement != null) {
            tvAgreement.setOnClickListener(v -> showVipAgreement());
        }
    }

    /**
     * Resets all three cards, then highlights the one at selectedPlan; a value outside 0 to 2
     * leaves every card in the normal style.
     */
    private void updateCardSelection() {
        // 重置所有卡片样式
        resetCardStyle(cardMonthly);
        resetCardStyle(cardYearly);
        resetCardStyle(cardLifetime);

        // 高亮选中的卡片
        CardView selectedCard = null;
        switch (selectedPlan) {
            case 0:
                selectedCard = cardMonthly;
                break;
            case 1:
                selectedCard = cardYearly;
                break;
            case 2:
                selectedCard = cardLifetime;
                break;
        }

        if (selectedCard != null) {
            selectedCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_selected_card));
            selectedCard.setCardElevation(8f);
            selectedCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_selected_bg));
        }

    }

    /**
     * The normal style uses elevation 4, compared with 8 for a selected plan card and 6 for a
     * selected payment card.
     */
    private void resetCardStyle(CardView card) {
        card.setCardBackgroundColor(context.getResources().getColor(R.color.vip_card_normal));
        card.setCardElevation(4f);
        card.setBackground(context.getResources().getDrawable(R.drawable.vip_card_normal_bg));

    }

    /**
     * Both layouts are restyled on every call, one as selected and the other as normal, so exactly
     * one payment option is highlighted; paymentType 0 means Alipay and any other value means
     * WeChat.
     */
    private void updatePaymentSelection() {
        CardView alipayCard = (CardView) layoutAlipay;
        CardView wechatCard = (CardView) layoutWechat;

        if (paymentType == 0) {
            // 支付宝选中
            alipayCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_selected_card));
            alipayCard.setCardElevation(6f);
            alipayCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_selected_bg));

            wechatCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_card_normal));
            wechatCard.setCardElevation(4f);
            wechatCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_normal_bg));

            // 更新对勾显示
            updatePaymentCheckIcon(layoutAlipay, true);
            updatePaymentCheckIcon(layoutWechat, false);
        } else {
            // 微信选中
            wechatCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_selected_card));
            wechatCard.setCardElevation(6f);
            wechatCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_selected_bg));

            alipayCard.setCardBackgroundColor(context.getResources().getColor(R.color.vip_card_normal));
            alipayCard.setCardElevation(4f);
            alipayCard.setBackground(context.getResources().getDrawable(R.drawable.vip_card_normal_bg));

            // 更新对勾显示
            updatePaymentCheckIcon(layoutWechat, true);
            updatePaymentCheckIcon(layoutAlipay, false);
        }
    }

    /**
     * Assumes each payment card's first child is a LinearLayout whose third child is the
     * check-mark TextView; with fewer than three children nothing changes, and a child of the
     * wrong type is caught and only logged.
     */
    private void updatePaymentCheckIcon(View paymentLayout, boolean isSelected) {
        try {
            if (paymentLayout instanceof CardView) {
                CardView card = (CardView) paymentLayout;
                LinearLayout container = (LinearLayout) card.getChildAt(0);
                if (container != null && container.getChildCount() >= 3) {
                    TextView checkIcon = (TextView) container.getChildAt(2);
                    checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "更新支付方式选中图标失败", e);
        }
    }

    /**
     * 开始直接支付
     */
    private void startDirectPayment() {
        // selectedPlan indexes all the plan arrays here and in the calls below, so it must stay
        // within 0 to 2.
        Log.d(TAG, "开始直接支付流程 - 套餐: " + PLAN_NAMES[selectedPlan] +
                ", 价格: " + PLAN_PRICES[selectedPlan] +
                ", 支付方式: " + (paymentType == 0 ? "支付宝" : "微信"));

        // 禁用支付按钮，显示处理中状态
        btnPay.setEnabled(false);
        // The pay button's second child is expected to be its label TextView; resetPayButton
        // restores the text of the same child.
        TextView payText = (TextView) btnPay.getChildAt(1);
        payText.setText("处理中...");

        // 获取VIP日期
        String vipDate = PLAN_DURATIONS[selectedPlan].replace("个", "");
        // Worked values: "1个月" becomes "1月", "1年" stays "1年", and "永久" is sent as "100年".
        if ("永久".equals(vipDate)) {
            vipDate = "100年";
        }

        // 根据支付方式调用对应接口
        if (paymentType == 0) {
            // 支付宝支付
            startAlipayPayment(vipDate);
        } else {
            // 微信支付
            startWechatPayment(vipDate);
        }
    }

    /**
     * 启动支付宝支付
     */
    private void startAlipayPayment(String vipDate) {
        // The order request sends userId, the price and the vip_date from startDirectPayment;
        // mUserData must be non-null here. On error the button is reset and a retry toast is
        // shown.
        EasyHttp.get("/getAliPay")
                .params("userId", MyApplication.mUserData.id + "")
                .params("money", PLAN_PRICES[selectedPlan] + "")
                .params("vip_date", vipDate)
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e(TAG, "支付宝支付接口失败: " + e.getMessage());
                        resetPayButton();
                        Toast.makeText(context, "支付接口暂时不可用，请稍后重试", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // The response's data field is the signed order string passed
                            // unchanged to PayTask; a parse failure or a null bean lands in the
                            // catch, which resets the button.
                            AliPayBean aliPayBean = new Gson().fromJson(response, AliPayBean.class);
                            orderInfo = aliPayBean.data;

                            // 调用支付宝支付
                            new Thread(() -> {
                                // payV2 blocks until the payment UI finishes, so it runs on a new
                                // thread, and its result map returns to the main thread through
                                // payHandler with what 123; the cast requires context to be an
                                // Activity.
                                PayTask alipay = new PayTask((Activity) context);
                                Map<String, String> result = alipay.payV2(orderInfo, true);
                                Message msg = new Message();
                                msg.what = 123;
                                msg.obj = result;
                                payHandler.sendMessage(msg);
                            }).start();

                        } catch (Exception e) {
                            Log.e(TAG, "解析支付宝订单失败: " + e.toString());
                            resetPayButton();
                            Toast.makeText(context, "支付订单生成失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 启动微信支付
     */
    private void startWechatPayment(String vipDate) {
        // Same request shape as the Alipay order, sent to the WeChat endpoint; the response
        // carries the fields WeChat needs to open its payment screen.
        EasyHttp.get("/getWxPay")
                .params("userId", MyApplication.mUserData.id + "")
                .params("money", PLAN_PRICES[selectedPlan] + "")
                .params("vip_date", vipDate)
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e(TAG, "微信支付接口失败: " + e.getMessage());
                        resetPayButton();
                        Toast.makeText(context, "支付接口暂时不可用，请稍后重试", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            WxPayBean wxPayBean = new Gson().fromJson(response, WxPayBean.class);
                            // Overwrites the app-wide Constants.APP_ID with the appid from this
                            // response before paying, so any later reader of APP_ID sees this
                            // value.
                            Constants.APP_ID = wxPayBean.appid;
                            WXPay wxPay = WXPay.getInstance();
                            WXPayInfoImpli info = new WXPayInfoImpli();
                            info.setTimestamp(wxPayBean.timestamp);
                            info.setSign(wxPayBean.sign);
                            info.setPrepayId(wxPayBean.prepayId);
                            info.setPartnerid(wxPayBean.partnerId);
                            info.setAppid(wxPayBean.appid);
                            info.setNonceStr(wxPayBean.nonceStr);
                            info.setPackageValue(wxPayBean.packageVal);
                            // Each of the three callbacks ends the attempt: success moves on to
                            // handlePaymentSuccess, while failed and cancel re-enable the button
                            // and show a toast.
                            EasyPay.pay(wxPay, (Activity) context, info, new IPayCallback() {
                                @Override
                                public void success() {
                                    Log.d(TAG, "微信支付成功");
                                    // 微信支付成功处理
                                    handlePaymentSuccess();
                                }

                                @Override
                                public void failed(int code, String msg) {
                                    Log.e(TAG, "微信支付失败: " + msg);
                                    resetPayButton();
                                    Toast.makeText(context, "支付失败: " + msg, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void cancel() {
                                    Log.d(TAG, "微信支付取消");
                                    resetPayButton();
                                    Toast.makeText(context, "支付已取消", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "微信支付处理失败: " + e.toString());
                            resetPayButton();
                            Toast.makeText(context, "支付处理失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 重置支付按钮状态
     */
    private void resetPayButton() {
        // Posting to the main handler lets this be called from network, SDK or worker callbacks; a
        // reset that is still queued when dismiss runs is dropped by removeCallbacksAndMessages.
        handler.post(() -> {
            btnPay.setEnabled(true);
            TextView payText = (TextView) btnPay.getChildAt(1);
            payText.setText("立即开通VIP");
        });
    }

    /**
     * 处理支付成功后的逻辑
     */
    private void handlePaymentSuccess() {
        // 获取VIP日期
        String vipDate = PLAN_DURATIONS[selectedPlan].replace("个", "");

        // 根据用户登录类型调用不同的VIP购买接口
        boolean isWechatUser = ("wechat".equals(MyApplication.mUserData.login_type)) ||
                (MyApplication.mUserData.openid != null && !MyApplication.mUserData.openid.isEmpty());

        // Worked routing: a user whose login_type is "wechat" or who has any non-empty openid goes
        // to the WeChat path with the raw value ("1月", "1年" or "永久"). Everyone else goes to the
        // main server, where "永久" first becomes "100年", as in startDirectPayment.
        if (isWechatUser) {
            // 微信用户：调用微信服务器接口
            updateWechatUserVip(vipDate);
        } else {
            // 主服务器用户：调用主服务器接口
            if ("永久".equals(vipDate)) {
                vipDate = "100年";
            }
            updateMainServerUserVip(vipDate);
        }
    }

    /**
     * 更新微信用户VIP状态
     */
    private void updateWechatUserVip(String vipDate) {
        Log.d(TAG, "更新微信用户VIP状态，用户ID: " + MyApplication.mUserData.id + ", 时长: " + vipDate);

        // 转换VIP日期格式为微信服务器所需的months参数
        String months = "1";
        // Turns the plan string into a month count: "1年" gives "12", "1月" gives "1", and "永久"
        // passes through unchanged. Other strings take all their digits, multiplied by 12 if they
        // contain 年, so "2年" becomes "24"; a string with no digits keeps the default "1".
        if ("永久".equals(vipDate)) {
            months = "永久";
        } else if ("1年".equals(vipDate) || "12".equals(vipDate)) {
            months = "12"; // 1年 = 12个月
        } else if ("1".equals(vipDate) || "1月".equals(vipDate)) {
            months = "1"; // 1个月
        } else {
            // 尝试从字符串中提取数字
            String numStr = vipDate.replaceAll("[^0-9]", "");
            if (!numStr.isEmpty()) {
                int num = Integer.parseInt(numStr);
                // 如果包含"年"字，则转换为月
                if (vipDate.contains("年")) {
                    num = num * 12;
                }
                months = String.valueOf(num);
            }
        }

        Log.d(TAG, "微信服务器VIP参数: " + months);

        // Unlike the order calls, this posts to a full address passed through Constants.host,
        // without a timestamp; the response goes to the same handleVipPurchaseSuccess as the
        // main-server branch.
        EasyHttp.post(Constants.host("http://203.0.113.10:9081/getPaySuccess"))
                .params("userId", MyApplication.mUserData.id + "")
                .params("date", months)
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(com.zhouyou.http.exception.ApiException e) {
                        Log.e(TAG, "微信用户VIP购买处理失败: " + e.getMessage());

                        handler.post(() -> {
                            resetPayButton();
                            Toast.makeText(context, "VIP购买处理失败: " + e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "微信用户VIP购买成功响应: " + response);
                        handleVipPurchaseSuccess(response, "微信用户");
                    }
                });
    }

    /**
     * 更新主服务器用户VIP状态
     */
    private void updateMainServerUserVip(String vipDate) {
        Log.d(TAG, "更新主服务器用户VIP状态，用户ID: " + MyApplication.mUserData.id + ", 时长: " + vipDate);

        // Uses a relative path, unlike the WeChat-user branch, and receives a date value in which
        // handlePaymentSuccess has already turned "永久" into "100年".
        EasyHttp.post("/getPaySuccess")
                .params("userId", MyApplication.mUserData.id + "")
                .params("date", vipDate)
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(com.zhouyou.http.exception.ApiException e) {
                        Log.e(TAG, "主服务器VIP购买处理失败: " + e.getMessage());

                        handler.post(() -> {
                            resetPayButton();
                            Toast.makeText(context, "VIP购买处理失败: " + e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "主服务器VIP购买成功响应: " + response);
                        handleVipPurchaseSuccess(response, "主服务器用户");
                    }
                });
    }

    /**
     * 处理VIP购买成功响应，支持两种响应格式
     */
    private void handleVipPurchaseSuccess(String response, String userType) {
        // Accepts either a bare user object or a wrapper with code, message and data. For example,
        // {"code":0,"data":{...}} yields the data user, a non-zero code throws with the server's
        // message, and a wrapper without code leaves no valid user and fails the id check below.
        try {
            Gson gson = new Gson();
            UserDetaiBean updatedUser = null;

            // 首先尝试直接解析为UserDetaiBean
            try {
                updatedUser = gson.fromJson(response, UserDetaiBean.class);
                // A bare response counts as valid only when it parses to a user with a positive
                // id; anything else falls through to the wrapper format.
                if (updatedUser == null || updatedUser.id <= 0) {
                    // 尝试解析为包装格式
                    JsonObject responseObj = gson.fromJson(response, JsonObject.class);
                    if (responseObj.has("code")) {
                        // 包装格式：{"code":0,"data":{...UserDetaiBean...}}
                        int code = responseObj.get("code").getAsInt();
                        if (code != 0) {
                            String message = responseObj.get("message").getAsString();
                            throw new Exception("VIP购买失败: " + message);
                        }
                        updatedUser = gson.fromJson(responseObj.getAsJsonObject("data"), UserDetaiBean.class);
                    }
                }
            } catch (Exception e) {
                // The inner catch only logs and rethrows, so every parse failure ends in the outer
                // catch, which resets the button.
                Log.w(TAG, "解析响应格式异常，尝试其他格式: " + e.getMessage());
                throw e;
            }

            // Final check for both formats: a missing user or an id of zero or less is treated as
            // failure.
            if (updatedUser == null || updatedUser.id <= 0) {
                throw new Exception("用户数据解析失败");
            }

            // 在更新mUserData之前，保留原有的login_type和openid等关键字段
            if (MyApplication.mUserData != null) {
                if (MyApplication.mUserData.login_type != null &&
                        (updatedUser.login_type == null || updatedUser.login_type.isEmpty())) {
                    Log.d("LoginType", "[登录方式] VIP弹窗购买后保留原login_type: " + MyApplication.mUserData.login_type);
                    updatedUser.login_type = MyApplication.mUserData.login_type;
                }
                if (MyApplication.mUserData.openid != null &&
                        (updatedUser.openid == null || updatedUser.openid.isEmpty())) {
                    Log.d("LoginType", "[登录方式] VIP弹窗购买后保留原openid");
                    updatedUser.openid = MyApplication.mUserData.openid;
                }
                // 保留用户名等其他重要字段
                if (MyApplication.mUserData.name != null &&
                        (updatedUser.name == null || updatedUser.name.isEmpty())) {
                    updatedUser.name = MyApplication.mUserData.name;
                }
                if (MyApplication.mUserData.wechat_nickname != null &&
                        (updatedUser.wechat_nickname == null || updatedUser.wechat_nickname.isEmpty())) {
                    updatedUser.wechat_nickname = MyApplication.mUserData.wechat_nickname;
                }
            }

            // 保存更新后的用户数据
            MyApplication.mUserData = updatedUser;
            // The global user is replaced before saving, so the save stores the merged, updated
            // user.
            MyApplication.saveUserDataToLocal(context);

            // 重置弹窗显示标记，允许重新检查
            resetDialogShown(context, updatedUser.id);

            // 显示成功消息并关闭弹窗
            final UserDetaiBean finalUpdatedUser = updatedUser;

            // Every UI step after the network response is posted to the main thread and ends with
            // dismiss, which stops the video and clears pending handler work.
            handler.post(() -> {
                String successMessage;
                // The message is chosen in order: admin first; then a vip of 1 whose vip_date
                // contains "2099" is reported as lifetime; other VIP dates are shown as the
                // expiry; anything else gets a plain success text.
                if (finalUpdatedUser.isAdmin) {
                    successMessage = "管理员身份确认，已获得永久会员权限！";
                } else if (finalUpdatedUser.vip == 1) {
                    String vipDateStr = finalUpdatedUser.vip_date;
                    if (vipDateStr != null && vipDateStr.contains("2099")) {
                        successMessage = "永久VIP购买成功！";
                    } else {
                        successMessage = "VIP购买成功！到期时间: " + vipDateStr;
                    }
                } else {
                    successMessage = "购买成功！";
                }

                Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
                Log.d(TAG, userType + "VIP购买完成，用户: " + finalUpdatedUser.getDisplayName() +
                        ", VIP状态: " + finalUpdatedUser.vip + ", 管理员: " + finalUpdatedUser.isAdmin);

                // 关闭弹窗
                dismiss();
            });

        } catch (Exception e) {
            Log.e(TAG, "处理VIP购买响应失败: " + e.getMessage());

            handler.post(() -> {
                resetPayButton();
                Toast.makeText(context, "VIP购买处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Opens a second, independent dialog over the VIP one, and both of its buttons only close it.
     * Only outside touches are disabled, so the back key can still cancel it.
     */
    private void showVipAgreement() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_vip_xy, null);
        WebView webView = dialogView.findViewById(R.id.webview_vip);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the agreement page, and the plain WebViewClient keeps link
        // navigation inside this WebView.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String url = "http://203.0.113.10/ChangeVoiceVIP.html";
        webView.loadUrl(Constants.host(url));

        Dialog agreementDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        Window window = agreementDialog.getWindow();
        if (window != null) {
            window.setContentView(dialogView);
            window.setGravity(Gravity.CENTER);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.dialogAnim);
        }

        agreementDialog.setCanceledOnTouchOutside(false);

        tvCancel.setOnClickListener(v -> agreementDialog.dismiss());
        tvConfirm.setOnClickListener(v -> agreementDialog.dismiss());

        agreementDialog.show();
    }

    /**
     * 关闭弹窗
     */
    public void dismiss() {
        // Stops the video before dismissing so the player is released; an error in either step is
        // logged, and the cleanup below still runs.
        if (dialog != null && dialog.isShowing()) {
            try {
                // 停止视频播放
                if (videoView != null) {
                    videoView.stopPlayback();
                }

                dialog.dismiss();
                Log.d(TAG, "VIP弹窗已关闭");
            } catch (Exception e) {
                Log.e(TAG, "关闭弹窗时出错", e);
            }
        }

        // 清理资源
        handler.removeCallbacksAndMessages(null);
        // Clearing both handlers drops any queued button reset, toast or Alipay result that has
        // not run yet; work posted after this point still runs.
        payHandler.removeCallbacksAndMessages(null);
        canClose = false;
        orderInfo = "";
    }

    /**
     * 获取弹窗是否正在显示
     */
    public boolean isShowing() {
        // True only while a Dialog has been built and is on screen, so it is false before the
        // first show.
        return dialog != null && dialog.isShowing();
    }
}
