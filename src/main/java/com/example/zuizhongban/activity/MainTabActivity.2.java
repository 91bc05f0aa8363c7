package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.MainFragment;
import com.example.zuizhongban.MsgFragment;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.WebFragment;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.AppActivityManager;
import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.example.zuizhongban.voice.VoicePackOverlayHelper;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts three pages in a ViewPager, with a bottom bar that maps page 0 to ll_1, page 1 to ll_21
 * and page 2 to ll_3; ll_2 is hidden. Back presses are handled by a double-press-to-exit callback.
 */
public class MainTabActivity extends AppCompatActivity {
    private  ViewPager vp_main;
    private LinearLayout ll_1, ll_2, ll_3, ll_21;
    private ImageView iv1, iv2, iv3, iv21;
    private TextView tv1, tv2, tv3, tv21;
    private List<Fragment> mFragments;

    private FrameLayout ll_root;

    // 音频服务相关
    public MediaPlayer mediaPlayer;

    public Dialog dialog;

    // 音频焦点管理器
    public AudioFocusHandler audioFocusHandler;

    // 音频审核后台管理器
    private AudioAuditBackendManager auditBackendManager;

    // 双击退出相关变量
    private long lastBackPressTime = 0;
    /**
     * Created at field initialisation with the no-argument constructor, so it binds to the looper
     * of the thread building the activity, and the reset runnable runs on that thread.
     */
    private android.os.Handler exitHandler = new android.os.Handler();
    /**
     * Set on the first back press. It is cleared by resetWaitingStateRunnable, which is posted
     * 2000 ms later, so a second press only exits while this is still true.
     */
    private boolean isWaitingForSecondBack = false; // 标记是否在等待第二次返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        AppActivityManager.getInstance().addActivity(this);
        Log.d("MainTabActivity", "[onCreate] MainTabActivity 已添加到Activity管理器");

        // 隐藏ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // 布局延伸到状态栏下方
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        
        // Must come before every findViewById below, otherwise those lookups return null.
        setContentView(R.layout.activity_home);

        // 注册EventBus
        EventBus.getDefault().register(this);

        vp_main = findViewById(R.id.vp_main);
        ll_root = findViewById(R.id.ll_root);

        // 启动音频服务
        startSoundServiceSafely();

        if (SharePreferenceUtils.contains(this, "user")) {
            // 获取保存的用户信息
            String userJson = (String) SharePreferenceUtils.get(this, "user", "");
            // An empty stored value is skipped, and a null parse result leaves
            // MyApplication.mUserData unchanged.
            if (userJson != null && !"".equals(userJson)) {
                Gson gson = new Gson();
                UserDetaiBean userData = gson.fromJson(userJson, UserDetaiBean.class);
                if (userData != null) {
                    // mUserData is assigned before refreshUserVipStatus() so the refresh sees the
                    // restored user.
                    MyApplication.mUserData = userData;
                    // 恢复用户状态后立即刷新VIP信息
                    refreshUserVipStatus();
                }
            }
        }

        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv21 = findViewById(R.id.iv21);
        iv3 = findViewById(R.id.iv3);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv21 = findViewById(R.id.tv21);
        ll_1 = findViewById(R.id.ll_1);
        ll_2 = findViewById(R.id.ll_2);
        ll_3 = findViewById(R.id.ll_3);
        ll_21 = findViewById(R.id.ll_21);
        mFragments = new ArrayList<>();
        ImmersionBar.with(this)
                .init();
        // 添加导航
        mFragments.add(new MainFragment());
        mFragments.add(new WebFragment());
        mFragments.add(new MsgFragment());

        TabViewPagerAdapter adapter = new TabViewPagerAdapter(getSupportFragmentManager(), mFragments);

        

        vp_main.setAdapter(adapter);
        // A limit of 3 covers all three pages, so none of the fragments is destroyed when swiping
        // between tabs.
        vp_main.setOffscreenPageLimit(3);
        ll_2.setVisibility(View.GONE);

        vp_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 页面滚动回调，暂不处理
            }

            @Override
            public void onPageSelected(int position) {
                // setAll() runs before the selected styling is applied, so only the chosen tab
                // stays highlighted.
                setAll();
                switch (position) {
                    case 0:
                        iv1.setSelected(true);
                        tv1.setTextColor(getResources().getColor(R.color.tv_select));
                        ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
                        break;
                    case 1:
                        iv21.setSelected(true);
                        tv21.setTextColor(getResources().getColor(R.color.tv_select));
                        ll_21.setBackgroundResource(R.drawable.nav_item_selected_bg);
                        break;
                    case 2:
                        iv3.setSelected(true);
                        tv3.setTextColor(getResources().getColor(R.color.tv_select));
                        ll_3.setBackgroundResource(R.drawable.nav_item_selected_bg);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 页面滚动状态改变回调，暂不处理
            }
        });

        // 设置第一个导航项为选中状态
        iv1.setSelected(true);
        tv1.setTextColor(getResources().getColor(R.color.tv_select));
        ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
        ll_21.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_3.setBackgroundResource(R.drawable.nav_item_normal_bg);

        // 创建并启动音频焦点管理器
        audioFocusHandler = AudioFocusHandler.createMainInstance(this);
        audioFocusHandler.start();
        
        // 注册广播接收器
        initAudioSetupReceiver();

        // Inflated with a null root, so the layout's own root params are ignored. The window size
        // is set explicitly below instead.
        View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_load, null);
        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(outerView);
        // 居中显示，宽度占满
        window.setGravity(Gravity.CENTER);

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Only outside touches are blocked. Cancelable is left at its default, so the back key can
        // still dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);


        // 添加点击监听器
        ll_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem fires onPageSelected only when the page actually changes. The
                // styling below is what applies when the tapped tab is already current.
                vp_main.setCurrentItem(0);
                setAll();
                iv1.setSelected(true);
                tv1.setTextColor(getResources().getColor(R.color.tv_select));
                ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        ll_21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(1);
                setAll();
                iv21.setSelected(true);
                tv21.setTextColor(getResources().getColor(R.color.tv_select));
                ll_21.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 语音包浮窗按钮点击监听器
        LinearLayout llVoicePack = findViewById(R.id.ll_voice_pack);
        llVoicePack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示语音包浮窗
                VoicePackOverlayHelper.showVoicePackOverlay(MainTabActivity.this, true);
            }
        });

        ll_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(2);
                setAll();
                iv3.setSelected(true);
                tv3.setTextColor(getResources().getColor(R.color.tv_select));
                ll_3.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 使用OnBackPressedCallback处理双击退出
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d("DoubleClickExit", "╔══════════════════════════════════════════╗");
                Log.d("DoubleClickExit", "║          检测到返回操作                       ║");
                Log.d("DoubleClickExit", "╚══════════════════════════════════════════╝");
                
                // 首先检查语音包覆盖层是否正在显示
                if (VoicePackOverlayHelper.isVoicePackOverlayShowing()) {
                    Log.d("DoubleClickExit", "[处理] 语音包覆盖层正在显示，先隐藏覆盖层");
                    VoicePackOverlayHelper.hideVoicePackOverlay();
                    return; // 隐藏覆盖层后，不执行双击退出逻辑
                }
                
                // 双击退出逻辑
                long currentTime = System.currentTimeMillis();
                long timeInterval = currentTime - lastBackPressTime;
                
                Log.d("DoubleClickExit", "[状态] isWaitingForSecondBack=" + isWaitingForSecondBack);
                Log.d("DoubleClickExit", "[状态] 距离上次返回操作: " + timeInterval + "ms");
                Log.d("DoubleClickExit", "[状态] 退出间隔阈值: 2000ms");
                
                // 判断是否为有效的双击
                if (isWaitingForSecondBack && timeInterval < 2000L) {
                    // 确认是第二次点击，彻底退出应用
                    Log.d("DoubleClickExit", "╔══════════════════════════════════════════╗");
                    Log.d("DoubleClickExit", "║     第二次返回操作 - 彻底退出App             ║");
                    Log.d("DoubleClickExit", "╚══════════════════════════════════════════╝");
                    
                    // 取消等待第二次返回的Runnable
                    exitHandler.removeCallbacks(resetWaitingStateRunnable);
                    Log.d("DoubleClickExit", "[清理] 已移除等待状态重置Runnable");
                    
                    Log.d("DoubleClickExit", "[退出] 正在彻底退出App...");
                    
                    performAppExit();
                } else {
                    // 第一次按下返回键
                    Log.d("DoubleClickExit", "[第一次返回] 等待第二次返回操作...");
                    lastBackPressTime = currentTime;
                    isWaitingForSecondBack = true;

                    // 使用系统Toast消息提示用户
                    android.widget.Toast.makeText(MainTabActivity.this, "再按一次退出应用", android.widget.Toast.LENGTH_SHORT).show();
                    Log.d("DoubleClickExit", "[提示] 已显示'再按一次退出应用'Toast");

                    // 2秒后重置等待状态
                    exitHandler.removeCallbacks(resetWaitingStateRunnable);
                    exitHandler.postDelayed(resetWaitingStateRunnable, 2000L);
                    Log.d("DoubleClickExit", "[定时器] 已设置2000ms后重置等待状态");
                }
            }
        });

        // 悬浮窗的创建由Fragment数据加载完成或Activity恢复时触发
        Log.d("FloatingWindow", "onCreate完成，悬浮窗创建将由Fragment数据加载或Activity恢复触发");
        
        // 检查并请求悬浮窗权限
        handleFloatingWindowPermissionRequest();
        
        // 初始化音频审核后台管理器
        auditBackendManager = AudioAuditBackendManager.getInstance();
        Log.i("🔗AudioAuditBackend", "音频审核后台管理器初始化完成");
        
        // 初始化首次提示对话框
        initFirstDialog();
    }

    /**
     * Request code 666 marks the overlay-permission screen; other codes are ignored here.
     * Settings.canDrawOverlays exists from API 23.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // 666: 悬浮窗权限授权返回
        if (requestCode == 666) {
            Log.d("FloatingWindow-Debug", "=== onActivityResult 被调用 ===");
            Log.d("FloatingWindow-Debug", "requestCode: " + requestCode + " (悬浮窗权限授权返回)");

            // 检查悬浮窗权限
            boolean hasOverlayPermission = Settings.canDrawOverlays(this);
            Log.d("FloatingWindow-Debug", "悬浮窗权限状态: " + hasOverlayPermission);

            if (hasOverlayPermission) {
                Log.d("FloatingWindow-Debug", "✅ 悬浮窗权限已授予");
                // 权限刚刚授予，不自动启动悬浮窗
                // 让用户通过点击"浮窗"按钮或录音后手动启动
                Log.d("FloatingWindow-Debug", "ℹ️ 权限授权完成，不自动启动悬浮窗");
                Log.d("FloatingWindow-Debug", "ℹ️ 用户可通过点击'浮窗'按钮或录音后手动启动");
                Toast.makeText(this, "悬浮窗权限已授予", Toast.LENGTH_SHORT).show();
            } else {
                Log.d("FloatingWindow-Debug", "❌ 权限未授予");
                Toast.makeText(this, "需要授予悬浮窗权限", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * 执行应用退出的方法
     */
    private void performAppExit() {
        Log.d("DoubleClickExit", "╔══════════════════════════════════════════╗");
        Log.d("DoubleClickExit", "║        performAppExit() 开始执行           ║");
        Log.d("DoubleClickExit", "╚══════════════════════════════════════════╝");

        try {
            // 1. 停止悬浮窗服务
            Log.d("DoubleClickExit", "[步骤1] 停止悬浮窗服务...");
            try {
                // The floating-window service is stopped before closeFloatingWindow() runs.
                Intent floatingServiceIntent = new Intent(this, FloatingWindowService.class);
                stopService(floatingServiceIntent);
                Log.d("DoubleClickExit", "[步骤1] ✅ 悬浮窗服务已停止");
            } catch (Exception e) {
                Log.e("DoubleClickExit", "[步骤1] ❌ 停止悬浮窗服务失败: " + e.getMessage());
            }

            // 2. 关闭悬浮窗
            Log.d("DoubleClickExit", "[步骤2] 关闭悬浮窗...");
            try {
                closeFloatingWindow();
                Log.d("DoubleClickExit", "[步骤2] ✅ 悬浮窗已关闭");
            } catch (Exception e) {
                Log.e("DoubleClickExit", "[步骤2] ❌ 关闭悬浮窗失败: " + e.getMessage());
            }

            // 3. 停止音频服务
            Log.d("DoubleClickExit", "[步骤3] 停止SoundService...");
            try {
                Intent serviceIntent = new Intent(this, SoundService.class);
                stopService(serviceIntent);
                Log.d("DoubleClickExit", "[步骤3] ✅ SoundService已停止");
            } catch (Exception e) {
                Log.e("DoubleClickExit", "[步骤3] ❌ 停止SoundService失败: " + e.getMessage());
            }

            // 4. 释放媒体播放器
            Log.d("DoubleClickExit", "[步骤4] 释放MediaPlayer...");
            try {
                // stop() is only called while the player is playing; release() always follows. The
                // field is then nulled so later code sees no player.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Log.d("DoubleClickExit", "[步骤4] ✅ MediaPlayer已释放");
                } else {
                    Log.d("DoubleClickExit", "[步骤4] MediaPlayer为null，无需释放");
                }
            } catch (Exception e) {
                Log.e("DoubleClickExit", "[步骤4] ❌ 释放MediaPlayer失败: " + e.getMessage());
            }

            // 5. 取消注册EventBus
            Log.d("DoubleClickExit", "[步骤5] 取消EventBus注册...");
            try {
                // Checking isRegistered avoids unregistering when registration never happened or
                // was already undone.
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                    Log.d("DoubleClickExit", "[步骤5] ✅ EventBus已取消注册");
                } else {
                    Log.d("DoubleClickExit", "[步骤5] EventBus未注册，无需取消");
                }
            } catch (Exception e) {
                Log.e("DoubleClickExit", "[步骤5] ❌ 取消EventBus注册失败: " + e.getMessage());
            }

            // 6. 清理Handler
            Log.d("DoubleClickExit", "[步骤6] 清理Handler...");
            try {
                if (exitHandler != null) {
                    // A null token removes every pending callback and message, including
                    // resetWaitingStateRunnable.
                    exitHandler.removeCallbacksAndMessages(null);
                    Log.d("DoubleClickExit", "[步骤6] ✅ Handler已清理");
                }
            } catch (Exception e) {
                Log.e("DoubleClickExit", "[步骤6] ❌ 清理Handler失败: " + e.getMessage());
            }

            // 7. 调用退出
            Log.d("DoubleClickExit", "[步骤7] 调用AppActivityManager.exitApp()...");
            AppActivityManager.getInstance().exitApp();

            // 8. 备份退出
            Log.d("DoubleClickExit", "[备份] 如果进程未被杀死，执行备份退出...");
            // killProcess ends the process directly, so System.exit is only reached if the process
            // survives the kill.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);

        } catch (Exception e) {
            Log.e("DoubleClickExit", "[异常] performAppExit发生异常: " + e.getMessage(), e);
            try {
                // This is reached only when the exit calls above throw. The process is killed
                // outright only if exitApp() fails a second time.
                AppActivityManager.getInstance().exitApp();
            } catch (Exception ex) {
                // 如果AppActivityManager退出失败，直接结束进程
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

}
