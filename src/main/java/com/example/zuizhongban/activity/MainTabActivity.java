package com.example.zuizhongban.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.voice.AudioFocusHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main tabbed screen. It also holds the floating-window state and the permission checks that run
 * before recording.
 */
public class MainTabActivity extends AppCompatActivity {
    // 双击退出相关常量
    private static final long EXIT_DOUBLE_CLICK_INTERVAL = 2000; // 2秒内双击有效
    private static final long MIN_FLOATING_WINDOW_CREATE_INTERVAL = 3000;

    private MainAdapter adapter;
    public AudioFocusHandler audioFocusHandler;
    private BroadcastReceiver audioSetupReceiver;
    private AudioAuditBackendManager auditBackendManager;
    private Dialog desDialog;
    public Dialog dialog;
    private View explanationView;
    private View floatingView;
    private boolean flowShow;
    public boolean isHere;
    public boolean isRecord;
    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv21;
    private ImageView iv3;
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private LinearLayout ll_21;
    private LinearLayout ll_3;
    private FrameLayout ll_root;
    public File mAudioDir;
    private List<Fragment> mFragments;
    public MainBean mSelectBean;
    public MediaPlayer mediaPlayer;
    public File recordFile;
    public File successFile;
    private TextView tv1;
    private TextView tv2;
    private TextView tv21;
    private TextView tv3;
    private ViewPager vp_main;
    private WindowManager windowManager;

    public List<MainBean> mVoiceList = new ArrayList<>();

    private boolean isFloatingWindowShowing = false; // 记录悬浮窗显示状态
    public boolean isRequestingPermission = false;
    private boolean isProcessingVoiceChange = false;
    private boolean isCreatingFloatingWindow = false; // 标记是否正在创建
    private long lastFloatingWindowCreateTime = 0;

    // 双击退出相关变量
    private long lastBackPressTime = 0;
    private boolean isWaitingForSecondBack = false;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity.
     */
    private Handler exitHandler = new Handler();
    private Runnable resetWaitingStateRunnable = new Runnable() {
        @Override
        public void run() {
            // After this timeout the next back press starts a new two-press cycle instead of
            // exiting.
            Log.d("DoubleClickExit", "[超时] 2秒内未进行第二次返回操作，重置状态");
            isWaitingForSecondBack = false;
        }
    };

    private int currentAudioRecordId = -1;
    public boolean isAudioModerationPassed = false;
    private boolean shouldPlayAfterModeration = false;


    /**
     * 检查是否具有悬浮窗权限（不检查录音权限）
     *
     * @return true 表示已授予悬浮窗权限，false 表示未授予
     */
    public boolean hasFloatingWindowPermission() {
        boolean canDraw = Settings.canDrawOverlays(this);
        Log.d("FloatingWindow", "悬浮窗权限检查结果: " + canDraw);
        return canDraw;
    }

    /**
     * 更严格的权限检查
     */
    public boolean hasFloatingWindowPermissionStrict() {
        try {
            boolean canDraw = Settings.canDrawOverlays(this);
            Log.d("FloatingWindow", "严格权限检查: canDrawOverlays=" + canDraw);

            // Returns true only when overlay permission is granted and a WindowManager can be
            // obtained. Any exception returns false.
            if (canDraw) {
                // 再次验证权限是否真的可用
                try {
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    if (windowManager != null) {
                        Log.d("FloatingWindow", "WindowManager可用，权限检查通过");
                        return true;
                    } else {
                        Log.e("FloatingWindow", "WindowManager不可用");
                        return false;
                    }
                } catch (Exception e) {
                    Log.e("FloatingWindow", "权限验证失败: " + e.getMessage());
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("FloatingWindow", "权限检查异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 判断是否可以进行录音操作
     *
     * @return true 表示可以录音，false 表示权限不足
     */
    public boolean isRecordingEnabled() {
        return isRecordingEnabled(true); // 默认检查悬浮窗权限
    }

    /**
     * 判断是否可以进行录音操作
     *
     * @param requireFloatingWindowPermission 是否要求悬浮窗权限
     * @return true 表示可以录音，false 表示权限不足
     */
    public boolean isRecordingEnabled(boolean requireFloatingWindowPermission) {
        Log.d("MainTabActivity", "=== isRecordingEnabled(" + requireFloatingWindowPermission + ") 被调用 ===");

        // 1. 权限分流：根据标识决定是否检查悬浮窗权限
        if (requireFloatingWindowPermission && !hasFloatingWindowPermission()) {
            Log.d("MainTabActivity", "❌ 悬浮窗权限未授予");
            Toast.makeText(this, "需先授权悬浮窗权限", Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 666);
                Log.d("MainTabActivity", "✅ 已启动权限授权页面");
            } catch (Exception e) {
                Log.e("MainTabActivity", "❌ 跳转到悬浮窗权限页面失败", e);
                Toast.makeText(this, "跳转到权限页面失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return false;
        } else if (requireFloatingWindowPermission) {
            Log.d("MainTabActivity", "✅ 悬浮窗权限已授予");
        } else {
            Log.d("MainTabActivity", "⏭️ 跳过悬浮窗权限检查（试用模式）");
        }

        // 2. 检查录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("MainTabActivity", "❌ 录音权限未授予");
            // This keeps a second microphone request from starting while one is still pending.
            if (!isRequestingPermission) {
                requestPermission();
            }
            return false;
        }

        // 3. 所有检查通过
        Log.d("MainTabActivity", "✅ 所有权限检查通过，可以开始录音");
        return true;
    }

    /**
     * Returns true only when the flag is set. Within 1000 ms of the last create, or while a view
     * exists even if not yet attached, it returns true so a window still being added is not
     * created twice. If reading the state throws, it falls back to the flag.
     */
    public boolean isFloatingWindowShowing() {
        try {
            // 检查记录的显示状态
            if (isFloatingWindowShowing) {
                // 检查创建时间，如果创建时间很短，可能还没完成附加
                long timeSinceCreate = System.currentTimeMillis() - lastFloatingWindowCreateTime;
                if (timeSinceCreate < 1000) { // 1秒内创建的，认为还存在
                    Log.d("FloatingWindow", "悬浮窗刚创建(" + timeSinceCreate + "ms)，认为存在");
                    return true;
                }

                // 检查是否真的已附加到窗口
                if (floatingView != null && floatingView.isAttachedToWindow()) {
                    Log.d("FloatingWindow", "悬浮窗存在且已附加到窗口");
                    return true;
                } else if (floatingView != null) {
                    Log.d("FloatingWindow", "悬浮窗视图存在但未附加，可能正在初始化");
                    return true; // 可能正在初始化中
                } else {
                    // 状态记录为显示但视图为null，说明状态不一致
                    Log.d("FloatingWindow", "悬浮窗实例存在但视图为null，清理无效实例");
                    // The flag is set but there is no view, so the state is inconsistent.
                    // Resetting it lets the next create check pass.
                    isFloatingWindowShowing = false;
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("FloatingWindow", "检查悬浮窗状态失败: " + e.getMessage(), e);
            // 出错时返回记录的状态
            return isFloatingWindowShowing;
        }
    }

    /**
     * 检查是否满足创建悬浮窗的条件
     */
    private boolean canCreateFloatingWindow() {
        Log.d("FloatingWindow", "开始检查悬浮窗创建条件");

        // 1. 检查用户是否已登录
        if (MyApplication.mUserData == null) {
            Log.d("FloatingWindow", "用户未登录，不能创建悬浮窗");
            return false;
        }

        // 2. 检查悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            Log.d("FloatingWindow", "没有悬浮窗权限，不能创建悬浮窗");
            return false;
        }

        // 3. 重复创建检查，允许初始化失败后重新创建
        if (isFloatingWindowShowing) {
            if (floatingView != null) {
                try {
                    if (floatingView.isAttachedToWindow()) {
                        Log.d("FloatingWindow", "悬浮窗已存在且正在显示，跳过创建");
                        return false;
                    } else {
                        // 视图存在但未附加，可能是初始化失败，允许重新创建
                        long timeSinceCreate = System.currentTimeMillis() - lastFloatingWindowCreateTime;
                        if (timeSinceCreate < 1000) { // 1秒内创建的，可能正在初始化
                            Log.d("FloatingWindow", "悬浮窗刚创建(" + timeSinceCreate + "ms)，跳过重复创建");
                            return false;
                        } else {
                            // 创建时间较长但仍未附加，可能是初始化失败，允许重新创建
                            Log.d("FloatingWindow", "悬浮窗实例存在但视图长时间未附加，清理后允许重新创建");
                            isFloatingWindowShowing = false;
                            floatingView = null;
                        }
                    }
                } catch (Exception e) {
                    // 出错时允许重新创建
                    Log.w("FloatingWindow", "检查悬浮窗状态时出错，清理后允许重新创建: " + e.getMessage());
                    isFloatingWindowShowing = false;
                    floatingView = null;
                }
            } else {
                // 实例标记为true但视图为null，允许重新创建
                Log.d("FloatingWindow", "悬浮窗实例存在但视图为null，清理后允许重新创建");
                isFloatingWindowShowing = false;
            }
        }

        // 4. 检查是否正在创建中
        if (isCreatingFloatingWindow) {
            Log.d("FloatingWindow", "悬浮窗正在创建中，跳过重复创建");
            return false;
        }

        // 5. 检查距离上次创建的时间间隔（防止重复创建）
        long timeSinceLastCreate = System.currentTimeMillis() - lastFloatingWindowCreateTime;
        if (timeSinceLastCreate < 500) {
            Log.d("FloatingWindow", "距离上次创建时间过短（" + timeSinceLastCreate + "ms），跳过创建");
            return false;
        }

        Log.d("FloatingWindow", "所有条件检查通过，可以创建悬浮窗");
        return true;
    }

    /**
     * 尝试初始化悬浮窗
     */
    public void tryInitializeFloatingWindow() {
        Log.d("FloatingWindow", "收到初始化悬浮窗请求");

        if (canCreateFloatingWindow()) {
            Log.d("FloatingWindow", "条件满足，开始创建悬浮窗");
            showFloatingWindow();
        } else {
            Log.d("FloatingWindow", "条件不满足，跳过悬浮窗创建");
        }
    }

    /**
     * 关闭悬浮窗
     */
    public void closeFloatingWindow() {
        // The view is removed before the references are cleared. If anything throws, all three
        // fields are still reset so the next create is not blocked.
        try {
            // 1. 使用原生方式关闭悬浮窗
            if (floatingView != null && windowManager != null) {
                Log.d("FloatingWindow", "关闭原生悬浮窗");
                windowManager.removeView(floatingView);
                floatingView = null;
            }

            // 清理所有引用
            windowManager = null;
            isFloatingWindowShowing = false;

            Log.d("FloatingWindow", "悬浮窗资源清理完成");

        } catch (Exception e) {
            Log.e("FloatingWindow", "关闭悬浮窗时出现异常: " + e.getMessage(), e);
            // 确保状态重置
            windowManager = null;
            isFloatingWindowShowing = false;
            floatingView = null;
        }
    }

    /**
     * 更新悬浮窗数据（当数据发生变化时调用）
     */
    public void updateFloatingWindowData(List<MainBean> dataList) {
        // Null or empty input leaves mVoiceList and the selection unchanged.
        if (dataList == null || dataList.isEmpty()) {
            Log.d("FloatingWindow", "要更新的数据为空，跳过更新");
            return;
        }

        Log.d("FloatingWindow", "开始更新悬浮窗数据，数据量: " + dataList.size());
        // Stored before the visibility check so a window shown later can use the data. The field
        // now refers to the caller's list.
        mVoiceList = dataList;

        // 检查悬浮窗是否存在
        if (!isFloatingWindowShowing || floatingView == null) {
            Log.d("FloatingWindow", "悬浮窗未显示或floatingView为null，保存数据供后续使用");
            return;
        }

        Log.d("FloatingWindow", "悬浮窗存在，准备更新数据");

        // 更新选中状态
        boolean hasSelect = false;
        // The first item already marked selected wins. Any later marked items keep their flag.
        for (MainBean item : dataList) {
            if (item.isSelect()) {
                mSelectBean = item;
                hasSelect = true;
                break;
            }
        }

        // 如果没有选中项，设置默认选中（韵儿为默认声音）
        if (!hasSelect && !dataList.isEmpty()) {
            MainBean defaultSelect = null;

            // 首先尝试找到韵儿（nick="adxj"）
            for (MainBean item : dataList) {
                // Both nick and name must match. Otherwise the first item in the list becomes the
                // default.
                if ("adxj".equals(item.getNick()) && "韵儿".equals(item.getName())) {
                    defaultSelect = item;
                    break;
                }
            }

            // 如果没找到韵儿，则使用第一个
            if (defaultSelect == null) {
                defaultSelect = dataList.get(0);
            }

            // This changes the caller's own item, so the selection also shows through mVoiceList.
            defaultSelect.setSelect(true);
            mSelectBean = defaultSelect;
            Log.d("FloatingWindow", "设置默认选择: " + defaultSelect.getName() + " (nick: " + defaultSelect.getNick() + ")");
        }

        // 直接更新现有的RecyclerView，而不是重新创建
        RecyclerView recyclerView = floatingView.findViewById(R.id.rv);
        if (recyclerView != null) {
            // 如果adapter还未创建，重新创建
            if (adapter == null) {
                Log.d("FloatingWindow", "adapter为null，重新创建adapter");
                setupVoiceList(recyclerView);
            } else {
                // 直接更新现有数据
                Log.d("FloatingWindow", "更新现有adapter数据");
                adapter.setNewData(dataList);
                adapter.notifyDataSetChanged();
            }
            // Reports 0 if adapter is still null after setup.
            Log.d("FloatingWindow", "悬浮窗数据更新完成，当前adapter数据量: " + (adapter != null ? adapter.getData().size() : 0));
        } else {
            Log.e("FloatingWindow", "找不到RecyclerView控件");
        }
    }


    /**
     * Does nothing until audioFocusHandler is set.
     */
    public void setAudioFocusNotMe(boolean notMe) {
        if (audioFocusHandler != null) {
            audioFocusHandler.setNotMe(notMe);
        }
    }


    /**
     * 重置悬浮窗（关闭后重新打开）
     */
    public void resetFloatingWindow() {
        Log.d("FloatingWindow", "开始重置悬浮窗");

        // 1. 关闭现有悬浮窗
        closeFloatingWindow();

        // 2. 延迟后重新打开
        new Handler().postDelayed(() -> {
            if (MyApplication.mUserData != null) {
                showFloatingWindow();
            }
        }, 100);
    }
}
