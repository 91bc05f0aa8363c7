/*
 * Runs the launch screen: it reads the application's privacy-agreement flag and either loads the
 * splash ad right away or first shows an agreement dialog that cannot be dismissed, then opens
 * MainTabActivity. Both ad outcomes, completion and failure, go through navigateToMain, which
 * holds the screen until at least MIN_SPLASH_DURATION has passed since initData. doNavigateToMain
 * then runs the navigation once, guarded by hasNavigated. isShowingSplashAd is shared between the
 * ad callbacks and onKeyDown, so Back is swallowed while an ad is loading or showing.
 */
package com.example.zuizhongban;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.ad.PangleSplashAdManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.gyf.barlibrary.ImmersionBar;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";

    private boolean isShowingSplashAd = false;                 //正在展示开屏广告
    private boolean hasNavigated = false;                      //已跳转主界面，防重复
    /**
     * Time of the last Back press that showed the exit toast; it starts at 0, so the first press
     * is always outside QUIT_INTERVAL and only shows the toast.
     */
    private long lastBackPressed;
    private static final int QUIT_INTERVAL = 3000;             // 二次退出间隔（3秒）
    private static final long MIN_SPLASH_DURATION = 3000L;     // 启动页最小停留时长 3 秒

    private long startTime = 0;                                 // 启动页开始时间
    FrameLayout splashAdContainer;
    View splashDefaultContent;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initListener() {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Recorded first, so the minimum-stay timer counts from screen start and includes any time
        // spent reading the privacy dialog; a user who stays longer than 3000 ms there gets no
        // extra delay.
        startTime = System.currentTimeMillis();

        splashAdContainer = findViewById(R.id.splash_ad_container);
        splashDefaultContent = findViewById(R.id.splash_default_content);
        ImmersionBar.with(this).init();
        //===================【核心：合规——先判断隐私政策同意状态】===================
        boolean privacyAgreed = ((MyApplication) getApplication()).isPrivacyAgreed();
        if (privacyAgreed) {
            // 用户已同意 → 直接加载开屏广告
            Log.i(TAG, "用户已同意隐私政策，尝试加载开屏广告");
            loadSplashAd();
        } else {
            // 用户未同意 → 先弹出隐私政策弹窗，不加载广告
            Log.i(TAG, "用户未同意隐私政策，先显示隐私政策弹窗");
            showPrivacyDialog();
        }
    }

    /**
     * 展示隐私政策弹窗
     */
    private void showPrivacyDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_xy, null);
        WebView webView = view.findViewById(R.id.web);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        // JavaScript is enabled so the policy page's scripts run inside the dialog's WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(Constants.host("http://203.0.113.10/ChangeVoicePrivacy.html"));
        Dialog privacyDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window privacyDialogWindow = privacyDialog.getWindow();
        privacyDialogWindow.setContentView(view);
        privacyDialogWindow.setGravity(Gravity.CENTER);
        privacyDialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        privacyDialogWindow.setWindowAnimations(R.style.dialogAnim);
        privacyDialog.setCanceledOnTouchOutside(false);
        // Back and outside taps cannot close the dialog, so the only ways out are the two buttons:
        // cancel finishes the activity without navigating, and confirm saves true under "fi" and
        // starts the ad load.
        privacyDialog.setCancelable(false);
        tv_cancel.setOnClickListener(v -> {
            privacyDialog.dismiss();
            finish();
        });
        tv_confirm.setOnClickListener(v -> {
            privacyDialog.dismiss();
            // 记录用户同意状态
            SharePreferenceUtils.put(this, "fi", true);
            Log.i(TAG, "用户同意隐私政策，开始加载开屏广告");
            // 同意后才开始加载广告
            loadSplashAd();
        });
        privacyDialog.show();
    }

    /**
     * 加载并展示开屏广告（显式区分三种回调，便于排查问题）
     */
    private void loadSplashAd() {
        // Set before the request starts, so Back is blocked for the whole load and display and not
        // only once the ad appears; both the completion and failure callbacks clear it.
        isShowingSplashAd = true;

        // The manager takes Kotlin function objects, so each callback returns Unit.INSTANCE; each
        // one switches to the UI thread with runOnUiThread before it touches views or the
        // navigation flags.
        PangleSplashAdManager.INSTANCE.loadAndShowSplashAd(
                this,
                splashAdContainer,
                // onAdComplete：广告展示完成 → 跳转主界面
                new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke() {
                        Log.i(TAG, "开屏广告展示完成");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isShowingSplashAd = false;
                                navigateToMain();
                            }
                        });
                        return kotlin.Unit.INSTANCE;
                    }
                },
                // onFail：广告加载失败 → 直接跳
                new kotlin.jvm.functions.Function1<String, kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke(String message) {
                        Log.w(TAG, "开屏广告加载失败: " + message);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isShowingSplashAd = false;
                                navigateToMain();
                            }
                        });
                        return kotlin.Unit.INSTANCE;
                    }
                },
                null, // timer: 暂不使用
                // onAdShow：广告开始展示 → 隐藏文字启动页
                new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke() {
                        Log.i(TAG, "广告开始展示，隐藏默认启动页");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // findViewById returns null when the layout lacks this id, so the
                                // guard keeps the show callback from crashing.
                                if (splashDefaultContent != null) {
                                    splashDefaultContent.setVisibility(View.GONE);
                                }
                            }
                        });

                        return kotlin.Unit.INSTANCE;
                    }
                }
        );
    }

    /**
     * 跳转到主界面（确保启动页至少停留 3 秒）
     * 所有跳转主界面的逻辑统一走这里
     */
    private void navigateToMain() {
        // Returns early once navigation has happened; two calls made before that can each schedule
        // a post, and the guard in doNavigateToMain lets only the first one start MainTabActivity.
        if (hasNavigated) {
            return;
        }
        long elapsedTime = System.currentTimeMillis() - startTime;
        // Example: if the ad fails 1200 ms after startTime, remainingDelay is 3000 - 1200 = 1800
        // and navigation is posted for 1800 ms later; at 3500 ms it is -500 and navigation runs at
        // once.
        long remainingDelay = MIN_SPLASH_DURATION - elapsedTime;

        if (remainingDelay > 0) {
            // 还没满3秒，延迟跳转
            Log.i(TAG, "启动页未满" + MIN_SPLASH_DURATION + "ms，延迟" + remainingDelay + "ms跳转");
            // Posted on the ad container's view queue, so the delayed navigation runs on the UI
            // thread.
            splashAdContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNavigateToMain();
                }
            }, remainingDelay);
        } else {
            // 已经超过3秒，立即跳转
            doNavigateToMain();
        }
    }

    /**
     * 实际执行跳转的方法
     */
    private void doNavigateToMain() {
        if (hasNavigated) {
            return;
        }
        // Set before startActivity, so any later delayed post or callback returns at the guard
        // instead of opening MainTabActivity a second time.
        hasNavigated = true;

        Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so Back from the main screen
        // does not come back here.
        finish();
    }

    /**
     * 内部转发到 navigateToMain()
     */
    @Deprecated
    public void startActivity() {
        // Public entry that takes the same minimum-duration, once-only path as the ad callbacks.
        navigateToMain();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // While an ad is up, Back is consumed. Otherwise the first press records its
                    // time and shows a toast, and a second press within 3000 ms moves the task to
                    // the background and finishes. Example: presses at 10000 and 11500 ms are 1500
                    // apart, so the second exits; presses at 10000 and 14000 are 4000 apart, so
                    // the second only shows the toast again.
                    if (isShowingSplashAd) {
                        return true; // 广告展示中不允许退出
                    }
                    long now = System.currentTimeMillis();
                    //间隔单位为毫秒
                    if (now - lastBackPressed > QUIT_INTERVAL) {
                        lastBackPressed = now;
                        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    } else {
                        moveTaskToBack(false);
                        finish();
                    }
                    break;
            }
        }
        // Reached for every key except a Back consumed during an ad, so those events are reported
        // as not handled.
        return false;
    }
}
