/*
 * Turns a microphone take into a voice-changed clip, and lets the clip be played, sent or saved
 * only after remote moderation passes. Whichever AudioRecordManager listener is installed stores
 * the take in recordFile when recording finishes and uploads it to OSS. A successful original
 * upload opens a backend audit record and starts moderation, and only a moderation pass sets
 * isAudioModerationPassed. requestRecord posts the take with the chosen voice, decodes the Base64
 * reply into successFile, uploads that as the processed clip and plays it once moderation has
 * passed. Fragments reach this flow through EventBus and public methods, and an overlay window
 * added through WindowManager offers the same record, play, send and save actions.
 */
package com.example.zuizhongban.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MainFragment;
import com.example.zuizhongban.MsgFragment;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.WebFragment;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.flow.RequestEvent;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.signin.SignInVipManager;
import com.example.zuizhongban.util.AppActivityManager;
import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.OSSUploadManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.StringUtil;
import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.example.zuizhongban.util.VipStartupDialog;
import com.example.zuizhongban.util.VoiceModerationManager;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.example.zuizhongban.voice.VoicePackOverlayHelper;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.ProgressDialogCallBack;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main tabbed screen. It also holds the floating-window state and the permission checks that run
 * before recording.
 *
 * Hosts three pages in a ViewPager, with a bottom bar that maps page 0 to ll_1, page 1 to ll_21
 * and page 2 to ll_3; ll_2 is hidden. Back presses are handled by a double-press-to-exit callback.
 *
 * The record callbacks below share one AudioRecordManager listener slot, so whichever of the three
 * setup methods ran last decides what happens when a recording finishes.
 *
 * Hosts the floating-window, recording-save and broadcast plumbing shown here. Voice selection,
 * the recorded file and moderation state live in public fields so other code can set them before a
 * save.
 *
 * Hosts the tab fragments and drives the recording pipeline: the OSS upload, then the backend
 * record and content moderation, then playback gating. It also refreshes the cached user's VIP
 * state.
 */
public class MainTabActivity extends AppCompatActivity {
    // 双击退出相关常量
    private static final long EXIT_DOUBLE_CLICK_INTERVAL = 2000; // 2秒内双击有效
    private static final long MIN_FLOATING_WINDOW_CREATE_INTERVAL = 3000;

    /**
     * Adapter of the overlay's voice list. setupVoiceList replaces it each time it runs, and
     * updateFloatingWindowData and setAllUnselect act on whichever instance is current, so it must
     * be set before either of them runs.
     */
    private MainAdapter adapter;
    /**
     * 音频焦点处理器
     */
    public AudioFocusHandler audioFocusHandler;
    // 广播接收器
    private BroadcastReceiver audioSetupReceiver;
    // 音频审核后台管理器
    private AudioAuditBackendManager auditBackendManager;
    // 弹窗管理
    private Dialog desDialog;
    /**
     * Shared loading dialog built in onCreate. requestRecordInternal shows it just before the
     * voice-change POST, and every callback branch of that request dismisses it. It must therefore
     * exist before any voice change starts, and outside touches cannot close it.
     */
    public Dialog dialog;
    /**
     * Banner view inflated by showTopExplanation while the system permission prompt is open. Its
     * dialog is kept in desDialog, so onRequestPermissionsResult can close it whatever request
     * code comes back.
     */
    private View explanationView;
    // 原生悬浮窗相关
    private View floatingView;
    private boolean flowShow;
    public boolean isHere;
    /**
     * 是否正在录音
     */
    public boolean isRecord;
    /**
     * setAllTabsUnselected resets only the widgets with suffixes 1, 21 and 3. iv2 and tv2 are
     * looked up in onCreate but are never styled afterwards.
     */
    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv21;
    private ImageView iv3;
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private LinearLayout ll_21;
    private LinearLayout ll_3;
    /**
     * Anchor for the full-screen recording PopupWindow that initTipView shows. Both the
     * initRecoreListener listener and the no-auto-change listener use it.
     */
    private FrameLayout ll_root;
    /**
     * Directory named LQR_AUDIO under getFilesDir() where AudioRecordManager writes takes.
     * initFloatingWindowComponents and ensureAudioSavePathSet create it.
     * startRecordWithoutCancelUI expects it to be set already.
     */
    public File mAudioDir;
    /**
     * Index 0 is the MainFragment instance that was handed to the pager adapter.
     * notifyMainFragmentVoiceChangeSuccess and refreshUserVipStatus reach that fragment through
     * this list, so the add order in onCreate matters.
     */
    private List<Fragment> mFragments;
    /**
     * 录音过程中，当前选择的声音角色
     * When null, saveToHistoryRecord falls back to the "current_voice_type" preference for the
     * history entry's voice type.
     */
    public MainBean mSelectBean;
    /**
     * 播放器 - 用于播放录音
     */
    public MediaPlayer mediaPlayer;
    /**
     * 录音保存的音频文件
     * Set by every finish callback to the latest recorded file, whichever listener is installed.
     */
    public File recordFile;
    /**
     * 录音保存的成功音频文件
     * Only the main-screen and floating-window listeners set this. It is the file the send dialog
     * checks, and the floating start clears it before recording.
     */
    public File successFile;
    private TextView tv1;
    private TextView tv2;
    private TextView tv21;
    private TextView tv3;
    private ViewPager vp_main;
    /**
     * Holds the manager that added floatingView; showTopExplanation also assigns it.
     * closeFloatingWindow needs it and floatingView to be non-null before it calls removeView, and
     * clears the field afterwards in every case.
     */
    private WindowManager windowManager;

    /**
     * 声音角色数据列表
     */
    public List<MainBean> mVoiceList = new ArrayList<>();

    /**
     * Set true only after addView returns in showNativeFloatingWindow. It is cleared by
     * closeFloatingWindow and by the stale-state checks. Readers combine it with floatingView and
     * an attachment test rather than reading it alone.
     */
    private boolean isFloatingWindowShowing = false; // 记录悬浮窗显示状态
    /**
     * Guards requestPermission so that a second explanation dialog cannot open. It is set when the
     * dialog opens and cleared on cancel or in onRequestPermissionsResult.
     */
    public boolean isRequestingPermission = false;
    /**
     * True from just before the voice-change POST until one of its callbacks finishes. A second
     * requestRecord during that window only shows a toast and sends nothing.
     */
    private boolean isProcessingVoiceChange = false;
    // 悬浮窗创建防抖标志
    private boolean isCreatingFloatingWindow = false; // 标记是否正在创建
    // 悬浮窗状态管理
    private long lastFloatingWindowCreateTime = 0;

    // 双击退出相关变量
    private long lastBackPressTime = 0;
    /**
     * Armed by the first back press and cleared by resetWaitingStateRunnable after
     * EXIT_DOUBLE_CLICK_INTERVAL. The second press exits only when this flag is set and the time
     * gap is still under that interval.
     */
    private boolean isWaitingForSecondBack = false;
    /**
     * Created while the activity is constructed on the main thread, so its runnables run there. It
     * only carries resetWaitingStateRunnable, which performAppExit and onDestroy remove.
     */
    private Handler exitHandler = new Handler();
    /**
     * Posted 2000 ms after each first back press. The old copy is removed before each new post, so
     * only the latest press can time out.
     */
    private Runnable resetWaitingStateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("DoubleClickExit", "[超时] 2秒内未进行第二次返回操作，重置状态");
            isWaitingForSecondBack = false;
        }
    };

    /**
     * Stays -1 until the backend returns an id for an original upload.
     * updateProcessedAudioInBackend requires a positive id, so a processed upload that finishes
     * before the id arrives is not linked to a record.
     */
    private int currentAudioRecordId = -1;
    /**
     * Set true only by onModerationPassed, and reset to false by the onStartRecord of every
     * listener. playMedia, playSuccessFile, the send checks and the save checks all read it.
     */
    public boolean isAudioModerationPassed = false;
    /**
     * Set by playMedia when moderation has not passed yet. onModerationPassed reads it one second
     * after the pass, clears it and calls playMedia again.
     */
    private boolean shouldPlayAfterModeration = false;

    /**
     * 检查是否具有悬浮窗权限（不检查录音权限）
     *
     * @return true 表示已授予悬浮窗权限，false 表示未授予
     */
    public boolean hasFloatingWindowPermission() {
        // Reads only the overlay grant. The recording grant is checked separately in
        // isRecordingEnabled.
        boolean canDraw = Settings.canDrawOverlays(this);
        Log.d("FloatingWindow", "悬浮窗权限检查结果: " + canDraw);
        return canDraw;
    }

    /**
     * 更严格的权限检查
     */
    public boolean hasFloatingWindowPermissionStrict() {
        // Adds a WindowManager lookup to the overlay check. An exception from either step yields
        // false, so the result is true only when the grant is present and the service was
        // obtained.
        try {
            boolean canDraw = Settings.canDrawOverlays(this);
            Log.d("FloatingWindow", "严格权限检查: canDrawOverlays=" + canDraw);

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
        // Defaults to requiring the overlay grant. startRecord and the other recording entry
        // points pass the VIP/admin flag to the overload instead.
        return isRecordingEnabled(true); // 默认检查悬浮窗权限
    }

    /**
     * 判断是否可以进行录音操作
     *
     * @param requireFloatingWindowPermission 是否要求悬浮窗权限
     * @return true 表示可以录音，false 表示权限不足
     */
    public boolean isRecordingEnabled(boolean requireFloatingWindowPermission) {
        // Runs two gates in order, the overlay grant and then RECORD_AUDIO, and returns false at
        // the first one that fails. When the overlay grant is required and missing, the recording
        // grant is not examined on this call. Example: an overlay is required, the overlay is
        // granted and the mic is denied; the result is false and the permission dialog opens
        // unless one is already pending.
        Log.d("MainTabActivity", "=== isRecordingEnabled(" + requireFloatingWindowPermission + ") 被调用 ===");

        // 1. 权限分流：根据标识决定是否检查悬浮窗权限
        if (requireFloatingWindowPermission && !hasFloatingWindowPermission()) {
            Log.d("MainTabActivity", "❌ 悬浮窗权限未授予");
            Toast.makeText(this, "需先授权悬浮窗权限", Toast.LENGTH_SHORT).show();
            // ACTION_MANAGE_OVERLAY_PERMISSION with this app's package URI opens the settings page
            // for this app. The result returns through onActivityResult with code 666, which only
            // reports the outcome and does not start recording.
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
            // Only one permission flow can run at a time. While one is pending, this call just
            // returns false and does not open a second dialog.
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
     * Answers from the stored flag plus the view. It returns true within one second of
     * lastFloatingWindowCreateTime, or whenever floatingView is non-null even if it is detached. A
     * null view with the flag set counts as stale and clears the flag. Example: flag true, view
     * detached, created 5 s ago gives true through the non-null branch.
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
        // Runs its checks in a fixed order and returns false at the first one that fails: login,
        // overlay grant, an already attached view, the in-progress creation flag, then a 500 ms
        // gap since lastFloatingWindowCreateTime. The third step can also clear stale state,
        // either the flag with a null view or a view detached for at least one second, so creation
        // may go ahead on this same call.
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
                        // Example: flag true, view detached and created 400 ms ago returns false.
                        // The same case at 1500 ms clears both the flag and the view, and the
                        // checks continue.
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
        // Example: with the flag false and the last creation 300 ms ago, creation is refused. At
        // 600 ms this check passes.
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
        // Entry point used by fragments and by onResume. showFloatingWindow runs only when every
        // check in canCreateFloatingWindow passes, while resetFloatingWindow skips those checks.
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
        // removeView runs only when both the view and the manager are present. Either way the flag
        // and the manager are cleared afterwards. The catch path also drops floatingView, so the
        // next show starts from a fresh inflate. The adapter field is left as it is.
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
        // A null or empty list returns before mVoiceList changes, so the previous list stays in
        // use. A non-empty list is stored even when no overlay is shown, so a later setupVoiceList
        // builds from it.
        if (dataList == null || dataList.isEmpty()) {
            Log.d("FloatingWindow", "要更新的数据为空，跳过更新");
            return;
        }

        Log.d("FloatingWindow", "开始更新悬浮窗数据，数据量: " + dataList.size());
        mVoiceList = dataList;

        // 检查悬浮窗是否存在
        if (!isFloatingWindowShowing || floatingView == null) {
            Log.d("FloatingWindow", "悬浮窗未显示或floatingView为null，保存数据供后续使用");
            return;
        }

        Log.d("FloatingWindow", "悬浮窗存在，准备更新数据");

        // 更新选中状态
        boolean hasSelect = false;
        // The first item already marked selected becomes mSelectBean. Any later selected items
        // keep their flags unchanged.
        for (MainBean item : dataList) {
            if (item.isSelect()) {
                mSelectBean = item;
                hasSelect = true;
                break;
            }
        }

        // 如果没有选中项，设置默认选中（韵儿为默认声音）
        if (!hasSelect && !dataList.isEmpty()) {
            // When nothing is selected, the entry whose nick is adxj and whose name matches the
            // fixed name is preferred, and otherwise index 0 is used. Example: [A, B with nick
            // adxj and that name] selects B; [A, B with nick adxj but another name] selects A. The
            // chosen item is marked selected in the list itself.
            MainBean defaultSelect = null;

            // 首先尝试找到韵儿（nick="adxj"）
            for (MainBean item : dataList) {
                if ("adxj".equals(item.getNick()) && "韵儿".equals(item.getName())) {
                    defaultSelect = item;
                    break;
                }
            }

            // 如果没找到韵儿，则使用第一个
            if (defaultSelect == null) {
                defaultSelect = dataList.get(0);
            }

            defaultSelect.setSelect(true);
            mSelectBean = defaultSelect;
            Log.d("FloatingWindow", "设置默认选择: " + defaultSelect.getName() + " (nick: " + defaultSelect.getNick() + ")");
        }

        // 直接更新现有的RecyclerView，而不是重新创建
        RecyclerView recyclerView = floatingView.findViewById(R.id.rv);
        // Reuses the existing adapter by passing it the list and notifying a full change. Only a
        // null adapter triggers setupVoiceList, which rebuilds the adapter together with its click
        // handler.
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
            Log.d("FloatingWindow", "悬浮窗数据更新完成，当前adapter数据量: " + (adapter != null ? adapter.getData().size() : 0));
        } else {
            Log.e("FloatingWindow", "找不到RecyclerView控件");
        }
    }


    /**
     * Forwards the flag to the main AudioFocusHandler and does nothing before that handler exists.
     * The playback paths in this class raise the flag while their MediaPlayer runs and lower it on
     * completion.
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
        // Closes the overlay at once and reopens it 100 ms later by calling showFloatingWindow
        // directly, so canCreateFloatingWindow is not consulted. The reopen is dropped if the user
        // logged out in between.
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

    /**
     * The order matters here. EventBus registration comes before anything that could post an
     * event, and the cached user is restored before the VIP refresh. Views are looked up before
     * the pager and tab listeners use them, and the loading dialog is built before any voice
     * change can start. The overlay is not created here; fragments or onResume trigger it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registering with AppActivityManager lets performAppExit close every tracked activity.
        // onDestroy removes this one again.
        AppActivityManager.getInstance().addActivity(this);
        Log.d("MainTabActivity", "[onCreate] MainTabActivity 已添加到Activity管理器");

        // 隐藏ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // 布局延伸到状态栏下方
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        
        setContentView(R.layout.activity_home);

        // 注册EventBus
        EventBus.getDefault().register(this);

        vp_main = findViewById(R.id.vp_main);
        ll_root = findViewById(R.id.ll_root);

        // 启动音频服务
        startSoundServiceSafely();

        // Restores the signed-in user from the JSON stored under the key user. A missing key or an
        // empty string leaves MyApplication.mUserData untouched. Only a non-null parse result is
        // installed and triggers refreshUserVipStatus.
        if (SharePreferenceUtils.contains(this, "user")) {
            // 获取保存的用户信息
            String userJson = (String) SharePreferenceUtils.get(this, "user", "");
            if (userJson != null && !"".equals(userJson)) {
                Gson gson = new Gson();
                UserDetaiBean userData = gson.fromJson(userJson, UserDetaiBean.class);
                if (userData != null) {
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

        

        // An offscreen limit of 3 with three pages keeps every fragment created. The fragments are
        // also held in mFragments for direct calls.
        vp_main.setAdapter(new TabViewPagerAdapter(getSupportFragmentManager(), mFragments));
        vp_main.setOffscreenPageLimit(3);
        ll_2.setVisibility(View.GONE);

        // Keeps the bottom bar in step with swipes. The tab click listeners set the page and then
        // apply the same styling themselves, so a tap that changes the page styles the tab twice.
        vp_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 页面滚动回调，暂不处理
            }

            @Override
            public void onPageSelected(int position) {
                // setAllTabsUnselected() runs before the selected styling is applied, so only the
                // chosen tab stays highlighted.
                setAllTabsUnselected();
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
        // Page 0 is selected by default and is styled by hand here, because ViewPager does not
        // call onPageSelected for the initial page.
        tv1.setTextColor(getResources().getColor(R.color.tv_select));
        ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
        ll_21.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_3.setBackgroundResource(R.drawable.nav_item_normal_bg);

        // 创建并启动音频焦点管理器
        audioFocusHandler = AudioFocusHandler.createMainInstance(this);
        // The handler is created here, before initAudioSetupReceiver. Playback, the send
        // broadcast, reset and voice-change success all go through this instance, and playMedia
        // uses it without a null check.
        audioFocusHandler.start();
        
        // 注册广播接收器
        initAudioSetupReceiver();

        // A single loading dialog is reused by every voice-change request. Outside touches do not
        // dismiss it, so only the request callbacks close it.
        View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_load, null);
        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(outerView);
        // 居中显示，宽度占满
        window.setGravity(Gravity.CENTER);

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setCanceledOnTouchOutside(false);


        // 添加点击监听器
        ll_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem fires onPageSelected only when the page changes. The explicit
                // styling that follows also covers a tap on the tab already shown.
                vp_main.setCurrentItem(0);
                setAllTabsUnselected();
                iv1.setSelected(true);
                tv1.setTextColor(getResources().getColor(R.color.tv_select));
                ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        ll_21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(1);
                setAllTabsUnselected();
                iv21.setSelected(true);
                tv21.setTextColor(getResources().getColor(R.color.tv_select));
                ll_21.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 语音包浮窗按钮点击监听器
        LinearLayout llVoicePack = findViewById(R.id.ll_voice_pack);
        // Opens the voice-pack overlay. The back callback below hides that overlay before any exit
        // logic runs.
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
                setAllTabsUnselected();
                iv3.setSelected(true);
                tv3.setTextColor(getResources().getColor(R.color.tv_select));
                ll_3.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 使用OnBackPressedCallback处理双击退出
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back presses are handled in a set order. An open voice-pack overlay is hidden
                // first and consumes the press. Otherwise two presses within
                // EXIT_DOUBLE_CLICK_INTERVAL exit the app. Example: presses at 0 ms and 1500 ms
                // exit. With presses at 0 ms and 2500 ms, the reset runnable has already cleared
                // the flag at 2000 ms, so the second press only arms the wait again.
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
                if (isWaitingForSecondBack && timeInterval < EXIT_DOUBLE_CLICK_INTERVAL) {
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
                    // On a first press the time is recorded, the flag is armed and the 2000 ms
                    // reset is restarted. A press after the window expires also lands here.
                    lastBackPressTime = currentTime;
                    isWaitingForSecondBack = true;

                    // 使用系统Toast消息提示用户
                    android.widget.Toast.makeText(MainTabActivity.this, "再按一次退出应用", android.widget.Toast.LENGTH_SHORT).show();
                    Log.d("DoubleClickExit", "[提示] 已显示'再按一次退出应用'Toast");

                    // 2秒后重置等待状态
                    exitHandler.removeCallbacks(resetWaitingStateRunnable);
                    exitHandler.postDelayed(resetWaitingStateRunnable, EXIT_DOUBLE_CLICK_INTERVAL);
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
        // auditBackendManager must be set before any original upload finishes, because
        // createAudioRecordInBackend skips the backend record while it is null.
        Log.i("🔗AudioAuditBackend", "音频审核后台管理器初始化完成");
        
        // 初始化首次提示对话框
        initFirstDialog();
    }

    /**
     * Only request code 666, from the overlay settings page, is handled. The result is read from
     * Settings.canDrawOverlays rather than from resultCode, and no overlay is created here.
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
        // Tears the app down in a fixed sequence, each step in its own try so that one failure
        // does not stop the later steps. It stops the service overlay, closes the activity
        // overlay, stops SoundService, releases the player, unregisters EventBus and clears the
        // handler. It then exits through AppActivityManager and finally kills the process.
        Log.d("DoubleClickExit", "╔══════════════════════════════════════════╗");
        Log.d("DoubleClickExit", "║        performAppExit() 开始执行           ║");
        Log.d("DoubleClickExit", "╚══════════════════════════════════════════╝");

        try {
            // 1. 停止悬浮窗服务
            Log.d("DoubleClickExit", "[步骤1] 停止悬浮窗服务...");
            try {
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
            // Runs after exitApp in every case, so the process ends even if activities remain.
            // System.exit is reached only if killProcess returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);

        } catch (Exception e) {
            Log.e("DoubleClickExit", "[异常] performAppExit发生异常: " + e.getMessage(), e);
            // The outer catch sees only failures outside the per-step tries. If exitApp itself
            // throws there, the process is killed directly.
            try {
                AppActivityManager.getInstance().exitApp();
            } catch (Exception ex) {
                // 如果AppActivityManager退出失败，直接结束进程
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

    // 启动悬浮窗服务
    private void startFloatingWindowService() {
        Log.d("FloatingWindow-Debug", "=== startFloatingWindowService() 开始执行 ===");

        // 检查是否已登录
        if (MyApplication.mUserData == null) {
            Log.d("FloatingWindow-Debug", "用户未登录，不启动悬浮窗服务");
            Toast.makeText(this, "请先登录后再使用悬浮窗功能", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("FloatingWindow-Debug", "⚠️ 准备启动 FloatingWindowService");
        Log.d("FloatingWindow-Debug", "⚠️ 这会创建第二个悬浮窗（Service方式，固定在右下角）");

        try {
            Intent intent = new Intent(this, FloatingWindowService.class);
            startService(intent);

            Log.d("FloatingWindow-Debug", "✅ FloatingWindowService 已启动");
            Toast.makeText(this, "悬浮窗已启动", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("FloatingWindow-Debug", "❌ 启动悬浮窗服务失败: " + e.getMessage(), e);
            Toast.makeText(this, "启动悬浮窗失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown until the agreement flag fi becomes true. Confirming stores fi and starts the sign-in,
     * update and VIP dialog chain, while cancelling finishes this activity. Once fi is set,
     * onResume runs the same chain on later visits.
     */
    private void initFirstDialog() {
        if ((boolean) SharePreferenceUtils.get(this,"fi",false)) {
            return;
        }
        //得到布局的一个mView
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_xy, null);
        WebView web = mView.findViewById(R.id.web);

        web.getSettings().setJavaScriptEnabled(true);

        web.loadUrl(Constants.host("http://203.0.113.10/ChangeVoicePrivacy.html"));

        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        //将布局设置给Dialog
        Window window = dialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);  //添加动画
        // 设置不能通过点击外部关闭窗口
        dialog.setCanceledOnTouchOutside(false);
        TextView tvQu = mView.findViewById(R.id.tv_cancel);
        TextView tvQr = mView.findViewById(R.id.tv_confirm);
        tvQu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining leaves fi false, so the agreement dialog appears again on the next
                // launch.
                finish();
            }
        });
        tvQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharePreferenceUtils.put(MainTabActivity.this, "fi", true);
                // 第一个弹窗关闭后，检查并显示VIP状态弹窗
                checkAndShowVipDialog();
            }
        });

        // 显示Dialog
        dialog.show();

    }
    /**
     * 检查并显示VIP状态弹窗
     */
    private void checkAndShowVipDialog() {
        // 延迟显示
        new android.os.Handler().postDelayed(() -> {
            // Waits 3 s and runs the chain if a user is loaded. Otherwise it waits 2 s more and
            // runs the chain without checking the user again.
            try {
                // 确保用户数据已加载完成
                if (MyApplication.mUserData == null) {
                    Log.d("VipDialog", "用户数据尚未加载，延迟重试");
                    // 再次延迟检查
                    new android.os.Handler().postDelayed(() -> {
                        try {
                            checkAndShowSignInThenVipDialog();
                        } catch (Exception e) {
                            Log.e("VipDialog", "延迟重试显示VIP弹窗失败", e);
                        }
                    }, 2000); // 再等2秒
                } else {
                    checkAndShowSignInThenVipDialog();
                }
            } catch (Exception e) {
                Log.e("VipDialog", "显示VIP弹窗失败", e);
            }
        }, 3000); // 延迟3秒
    }
    /**
     * Chains three dialogs through callbacks: the sign-in dialog from SignInVipManager, then the
     * update dialog, then VipStartupDialog.checkAndShow. Each step is started from inside the
     * previous step's callback, so it begins only when that step calls back.
     */
    private void checkAndShowSignInThenVipDialog() {
        android.util.Log.d("SignInVip", "[签到弹窗] checkAndShowSignInThenVipDialog() 被调用, mUserData=" + (com.example.zuizhongban.MyApplication.mUserData != null ? com.example.zuizhongban.MyApplication.mUserData.id : "null"));
        // 先检查并显示签到弹窗
        com.example.zuizhongban.signin.SignInVipManager.maybeShowStartupDialog(this, new Runnable() {
            @Override
            public void run() {
                android.util.Log.d("SignInVip", "[签到弹窗] maybeShowStartupDialog 回调执行");
                // 签到弹窗流程结束后，检查版本更新
                com.example.zuizhongban.update.AppUpdateManager.maybeShowUpdateDialog(MainTabActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        android.util.Log.d("AppUpdate", "[更新弹窗] maybeShowUpdateDialog 回调执行");
                        try {
                            // 检查是否需要显示VIP弹窗
                            VipStartupDialog vipDialog = new VipStartupDialog(MainTabActivity.this);
                            vipDialog.checkAndShow();
                        } catch (Exception e) {
                            Log.e("VipDialog", "显示VIP弹窗失败", e);
                        }
                    }
                });
            }
        });
    }
    /**
     * Asks for permissions in two stages. An in-app explanation dialog comes first; after
     * confirmation the system request goes out with code 123 while a banner sits at the top.
     * Cancelling clears isRequestingPermission without asking the system.
     */
    public void requestPermission() {
        // 防止重复调用
        if (isRequestingPermission) {
            return;
        }
        isRequestingPermission = true;

        //首次使用变声器权限
        //得到布局的一个mView
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_user_xy, null);
        TextView tv = mView.findViewById(R.id.tv);
        tv.setText("您现在使用变声器，需要申请录音、内部存储等权限，请点击同意授予权限。");

        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        //将布局设置给Dialog
        Window window = dialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);  //添加动画
        // 设置不能通过点击外部关闭窗口
        dialog.setCanceledOnTouchOutside(false);
        TextView tvQu = mView.findViewById(R.id.tv_cancel);
        TextView tvQr = mView.findViewById(R.id.tv_confirm);
        tvQu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 重置请求标志
                isRequestingPermission = false;
            }
        });
        tvQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //申请权限
                showTopExplanation();

                // Request code 123 routes the result to the branch in onRequestPermissionsResult
                // that judges RECORD_AUDIO apart from the other permissions. A denied extra
                // permission therefore does not block recording.
                ActivityCompat.requestPermissions(MainTabActivity.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                        Manifest.permission.FOREGROUND_SERVICE,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.RECORD_AUDIO}, 123);
            }
        });

        // 显示Dialog
        dialog.show();

    }

    /**
     * 显示顶部说明信息
     */
    private void showTopExplanation() {
        // 获取WindowManager
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // 加载说明布局
        explanationView = LayoutInflater.from(this).inflate(R.layout.explanation_layout, null);

        // Top-gravity dialog stored in desDialog. It stays open until onRequestPermissionsResult
        // dismisses it.
        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        this.desDialog = dialog;
        //将布局设置给Dialog
        Window window = dialog.getWindow();
        window.setContentView(explanationView);
        window.setGravity(Gravity.TOP);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置不能通过点击外部关闭窗口
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }
    /**
     * Handles two request codes: 1001 from saveRecordingToPublicStorage and 123 from
     * requestPermission. For any code it first clears isRequestingPermission and closes the top
     * banner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 重置权限请求标志
        isRequestingPermission = false;

        // 权限请求完成后，立即关闭说明提示
        if (desDialog != null && desDialog.isShowing()) {
            desDialog.dismiss();
        }

        //保存录音文件回调
        if (requestCode == 1001){
            // After storage is granted, the save is retried, but only if successFile still exists
            // and moderation has passed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // 权限已授予，保存录音文件
                if (successFile != null && successFile.exists()){
                    // 检查审核状态
                    if (AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                        saveRecordingToPublicStorage();
                    }
                } else {
                    Toast.makeText(this, "没有录音文件可保存", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "需要存储权限才能保存录音文件", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == 123){
            boolean allGranted = true;
            boolean recordAudioGranted = false;

            // Example: seven permissions are asked for and only RECORD_AUDIO is granted.
            // recordAudioGranted is true and allGranted is false, so the grant toast shows and
            // SoundService starts, but neither later toast appears.
            for (int i = 0; i < permissions.length; i++) {
                // 检查录音权限
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                    recordAudioGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }

            // 如果录音权限被授予，显示成功提示
            if (recordAudioGranted) {
                Toast.makeText(this, "录音权限已授予，现在可以在悬浮窗中使用录音功能了", Toast.LENGTH_LONG).show();
                Log.d("MainTabActivity", "录音权限授予成功");
                // startSoundServiceSafely returns early without RECORD_AUDIO, so the service is
                // started here once that grant arrives.
                startSoundServiceSafely();
            }

            if (allGranted){
                Toast.makeText(this, "所有权限授予成功", Toast.LENGTH_SHORT).show();
            } else if (!recordAudioGranted) {
                Toast.makeText(this, "录音权限未授予，悬浮窗录音功能将无法使用", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    // ==================== 原生悬浮窗功能 ====================
    
    /**
     * 显示原生悬浮窗
     */
    public void showFloatingWindow() {
        // Always rebuilds the overlay: an existing one is closed first, then a fresh view is
        // inflated, wired and added. Exceptions from inflation, wiring or addView are caught and
        // shown as a toast. If addView throws, the flag is never set.
        Log.d("FloatingWindow-Debug", "=== showFloatingWindow() 开始执行 ===");
        Log.d("FloatingWindow-Debug", "⚠️ 这会创建第一个悬浮窗（Activity方式，可拖动）");

        if (isFloatingWindowShowing || floatingView != null) {
            Log.d("FloatingWindow-Debug", "悬浮窗已存在，先关闭");
            closeFloatingWindow();
        }
        
        try {
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_window, null);
            initFloatingWindowComponents();
            showNativeFloatingWindow();
            
            Log.d("FloatingWindow-Debug", "✅ 原生悬浮窗创建完成（Activity方式）");
        } catch (Exception e) {
            Log.e("FloatingWindow-Debug", "❌ 创建悬浮窗失败: " + e.getMessage(), e);
            Toast.makeText(this, "创建悬浮窗失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化原生悬浮窗中的录音功能
     */
    private void initFloatingWindowComponents() {
        // Configures the recorder with a 60 s cap and the LQR_AUDIO directory, installs the
        // initRecoreListener listener, then wires the overlay controls. setupFloatingWindowButtons
        // later sets new click listeners on save, record and player and rebuilds the voice list. A
        // View keeps only its last OnClickListener, so for those three controls the later handlers
        // apply. The back, reset and send controls keep the handlers set here.
        Log.d("FloatingWindow", "开始初始化悬浮窗组件");
        
        // 初始化录音管理器
        AudioRecordManager.getInstance(this).setMaxVoiceDuration(60);
        
        // 初始化音频保存目录
        mAudioDir = new File(getFilesDir(), "LQR_AUDIO");
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }
        AudioRecordManager.getInstance(this).setAudioSavePath(mAudioDir.getAbsolutePath());
        
        // 初始化录音监听器
        initRecoreListener();
        
        // 绑定悬浮窗组件
        FrameLayout fl_old = floatingView.findViewById(R.id.fl_old);
        LinearLayout fl_new = floatingView.findViewById(R.id.fl_new);
        LinearLayout ll_to_old = floatingView.findViewById(R.id.ll_to_old);
        RecyclerView rv = floatingView.findViewById(R.id.rv);
        TextView tv_record = floatingView.findViewById(R.id.tv_record);
        LinearLayout ll_already = floatingView.findViewById(R.id.ll_already);
        TextView tv_reset = floatingView.findViewById(R.id.tv_reset);
        TextView tv_player = floatingView.findViewById(R.id.tv_player);
        TextView tv_send = floatingView.findViewById(R.id.tv_send);
        TextView tv_save = floatingView.findViewById(R.id.tv_save);
        
        // 初始化状态
        fl_old.setVisibility(View.VISIBLE);
        fl_new.setVisibility(View.GONE);
        
        // 悬浮窗初始透明度为1.0
        floatingView.setAlpha(1.0f);
        
        // 设置返回按钮点击事件 - 切换界面时恢复悬浮窗透明度
        ll_to_old.setOnClickListener(v -> {
            fl_old.setVisibility(View.VISIBLE);
            fl_new.setVisibility(View.GONE);
            // 恢复悬浮窗透明度为1.0
            floatingView.setAlpha(1.0f);
        });
        
        // 设置重录按钮点击事件
        tv_reset.setOnClickListener(v -> {
            // Returns the overlay to its pre-recording layout and drops every reference to the
            // last take, including the one held by AudioFocusHandler. A later send or play
            // therefore cannot pick up the discarded clip. The files on disk are not deleted.
            Log.d("FloatingWindow", "=== 重录按钮被点击，开始完整重置状态 ===");
            // 只清理状态，不干扰当前界面
            tv_record.setVisibility(View.VISIBLE);
            ll_already.setVisibility(View.GONE);
            
            // 保持当前界面状态，只保持透明度
            if (fl_new != null && fl_new.getVisibility() == View.VISIBLE) {
                floatingView.setAlpha(1.0f);
                Log.d("FloatingWindow", "悬浮窗处于展开状态，保持50%透明度");
            }
            
            // 清除音频引用 - 但要正确处理AudioFocusHandler中的recordFile
            if (audioFocusHandler != null) {
                audioFocusHandler.setNotMe(false);
                // 同步清除AudioFocusHandler中的recordFile，避免播放错误的文件
                audioFocusHandler.clearRecordFile();
                Log.d("FloatingWindow", "已清除AudioFocusHandler中的recordFile");
            }
            
            // 彻底清除音频文件引用
            successFile = null;
            recordFile = null;
            Log.d("FloatingWindow", "已清除successFile和recordFile引用");
            
            // 停止并释放MediaPlayer
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Log.d("FloatingWindow", "已释放MediaPlayer资源");
                } catch (Exception e) {
                    Log.e("FloatingWindow", "释放MediaPlayer时出错", e);
                }
            }
            
            Log.d("FloatingWindow", "=== 重录按钮处理完成，状态已完全重置 ===");
        });
        
        // 设置发送按钮点击事件
        tv_send.setOnClickListener(v -> {
            Log.d("FloatingWindow", "=== 悬浮窗发送按钮被点击 ===");
            Log.d("FloatingWindow", "按钮可点击状态: " + tv_send.isClickable());
            Log.d("FloatingWindow", "按钮可见性: " + tv_send.getVisibility());
            Log.d("FloatingWindow", "successFile状态: " + (successFile != null ? successFile.getAbsolutePath() : "null"));
            Log.d("FloatingWindow", "文件存在性: " + (successFile != null && successFile.exists()));
            
            // Send requires an existing successFile and passed moderation. The path goes out in a
            // broadcast that this activity's receiver hands to
            // AudioFocusHandler.setRecordFileOneTime, and then the chat-app chooser opens.
            if (successFile != null && successFile.exists()) {
                // 检查音频是否通过审核
                if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                    Log.w("FloatingWindow", "音频未通过审核，无法发送");
                    return;
                }

                // 悬浮窗发送：通过广播设置待播放的音频文件
                Log.d("FloatingWindow", "悬浮窗发送：设置音频文件等待播放");
                
                // 发送音频设置广播
                try {
                    Intent intent = new Intent("com.example.zuizhongban.SET_AUDIO_FOR_SEND");
                    // setPackage limits delivery to this app, which matches the non-exported
                    // registration in initAudioSetupReceiver.
                    intent.setPackage(getPackageName());
                    intent.putExtra("file_path", successFile.getAbsolutePath());
                    sendBroadcast(intent);
                    Log.d("FloatingWindow", "已发送音频设置广播，等待微信/QQ录音时自动播放");
                } catch (Exception e) {
                    Log.e("FloatingWindow", "发送音频设置广播失败", e);
                }
                
                Log.d("FloatingWindow", "音频文件已设置，将在微信/QQ录音时自动播放");
                // 显示选择界面
                showSendChoiceDialog();
            } else {
                Log.d("FloatingWindow", "没有可发送的录音文件");
                Toast.makeText(this, "没有录音文件可发送", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置保存按钮点击事件
        tv_save.setOnClickListener(v -> {
            Log.d("FloatingWindow", "保存按钮被点击");
            if (successFile != null && successFile.exists()) {
                // 检查音频是否通过审核
                if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                    Log.w("FloatingWindow", "音频未通过审核，无法保存");
                    return;
                }

                Log.d("FloatingWindow", "录音文件存在且审核通过，开始保存: " + successFile.getAbsolutePath());
                saveRecordingToPublicStorage();
            } else {
                Log.w("FloatingWindow", "录音文件不存在或为null");
                Toast.makeText(this, "没有录音文件可保存", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置播放按钮点击事件
        tv_player.setOnClickListener(v -> {
            playSuccessFile();
        });
        
        // 设置录音按钮点击事件
        tv_record.setOnClickListener(v -> {
            handleRecordClick(tv_record, ll_already);
        });
        
        // 设置音频列表
        setupVoiceList(rv);
        
        Log.d("FloatingWindow", "悬浮窗组件初始化完成");
    }

    /**
     * 显示原生悬浮窗
     */
    private void showNativeFloatingWindow() {
        // TYPE_APPLICATION_OVERLAY is required from Android O for a window drawn over other apps,
        // and TYPE_PHONE is used below O. Both need the overlay grant that the callers check
        // beforehand.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        
        // 设置窗口类型 - 悬浮窗必须类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        
        // 关键标志：这些标志让窗口真正"悬浮"在其他应用之上
        // FLAG_NOT_FOCUSABLE: 窗口不会获取焦点，不影响其他应用
        // FLAG_NOT_TOUCH_MODAL: 窗口外的触摸事件会传递给下层窗口
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                      
        // 窗口格式设置为透明，让悬浮窗边距区域真正透明
        params.format = PixelFormat.TRANSLUCENT;
        
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        // 设置初始位置（左侧垂直居中）
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The overlay starts 50 px in from the start edge and vertically centred. The drag handler
        // moves it by adding raw pointer deltas to x and y.
        params.x = 50;
        params.y = 0;
        
        // 直接添加到窗口
        manager.addView(floatingView, params);
        // Touch handling, button wiring and the showing flag are set only after addView returns. A
        // failing addView therefore leaves isFloatingWindowShowing false, and windowManager is not
        // assigned here.
        setupFloatingWindowInteraction(params, manager);
        // 设置悬浮窗按钮点击事件
        setupFloatingWindowButtons();
        
        windowManager = manager;
        isFloatingWindowShowing = true;
        Toast.makeText(this, "悬浮窗已显示", Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置悬浮窗交互功能
     */
    private void setupFloatingWindowInteraction(WindowManager.LayoutParams params, WindowManager windowManager) {
        // Dragging and tap-to-toggle both live on fl_all. If fl_all is missing, no drag or toggle
        // handling is installed.
        android.view.View allView = floatingView.findViewById(R.id.fl_all);
        android.widget.FrameLayout fl_old = floatingView.findViewById(R.id.fl_old);
        android.widget.LinearLayout fl_new = floatingView.findViewById(R.id.fl_new);
        
        if (allView == null) {
            return;
        }

        allView.setOnTouchListener(new android.view.View.OnTouchListener() {
            private float lastX;
            private float lastY;
            private boolean isDragging = false;
            // CLICK_THRESHOLD is in raw pixels and is checked against the movement since the last
            // point the window moved to (or the press), so slow steps add up to a drag.
            private static final int CLICK_THRESHOLD = 10; // 点击阈值

            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                // Each handled action returns true, so the view keeps receiving the rest of the
                // gesture. Other actions return false.
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        isDragging = false;
                        return true;

                    case android.view.MotionEvent.ACTION_MOVE:
                        float moveX = event.getRawX() - lastX;
                        float moveY = event.getRawY() - lastY;

                        // 如果移动距离超过阈值，认为是拖拽
                        if (Math.abs(moveX) > CLICK_THRESHOLD || Math.abs(moveY) > CLICK_THRESHOLD) {
                            // Example: a press at (100, 200) that moves to (105, 215) has dy 15,
                            // which exceeds 10. x grows by 5 and y by 15, and the reference point
                            // becomes (105, 215).
                            isDragging = true;
                            params.x += (int) moveX;
                            params.y += (int) moveY;
                            windowManager.updateViewLayout(floatingView, params);
                            // The reference point moves only with the window.
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                        }
                        return true;

                    // A press that never passed the threshold counts as a tap and toggles between
                    // fl_old and fl_new. Once isDragging is set, the release changes nothing.
                    case android.view.MotionEvent.ACTION_UP:
                        // 如果没有拖拽，则认为是点击，切换悬浮窗状态
                        if (!isDragging) {
                            // 检查fl_new的可见性
                            if (fl_new.getVisibility() == android.view.View.VISIBLE) {
                                // 如果fl_new可见，则收起悬浮窗
                                Log.d("FloatingWindow", "悬浮窗收起");

                                // 恢复fl_old，隐藏fl_new
                                fl_new.setVisibility(android.view.View.GONE);
                                fl_old.setVisibility(android.view.View.VISIBLE);

                                // 恢复悬浮窗透明度
                                floatingView.setAlpha(1.0f);
                            } else {
                                // 展开悬浮窗
                                Log.d("FloatingWindow", "悬浮窗展开");

                                // 显示fl_new，隐藏fl_old
                                fl_old.setVisibility(android.view.View.GONE);
                                fl_new.setVisibility(android.view.View.VISIBLE);

                                // 设置悬浮窗完全不透明
                                floatingView.setAlpha(1.0f);

                                // 检查RecyclerView和adapter状态
                                androidx.recyclerview.widget.RecyclerView rv = floatingView.findViewById(R.id.rv);
                                if (rv != null && adapter != null) {
                                    Log.d("FloatingWindow", "悬浮窗展开时adapter数据量: " + adapter.getData().size());
                                } else {
                                    Log.d("FloatingWindow", "悬浮窗展开时RecyclerView或adapter为null");
                                }
                            }
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * 设置悬浮窗按钮功能
     */
    private void setupFloatingWindowButtons() {
        // Runs after addView. It null-checks each control and replaces the handlers that
        // initFloatingWindowComponents set for save, record and player.
        if (floatingView == null) {
            return;
        }

        TextView tv_save = floatingView.findViewById(R.id.tv_save);
        TextView tv_record = floatingView.findViewById(R.id.tv_record);
        TextView tv_player = floatingView.findViewById(R.id.tv_player);
        LinearLayout ll_already = floatingView.findViewById(R.id.ll_already);
        RecyclerView rv = floatingView.findViewById(R.id.rv);



        // 保存按钮功能 - 保存录音文件到公共存储
        if (tv_save != null) {
            tv_save.setOnClickListener(v -> {
                Log.d("FloatingWindow", "悬浮窗保存按钮被点击");

                // 直接检查是否有录音文件
                if (successFile != null && successFile.exists()) {
                    // 检查审核状态
                    if (!com.example.zuizhongban.util.AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                        Log.w("FloatingWindow", "音频未通过审核，无法保存");
                        return;
                    }
                    Log.d("FloatingWindow", "悬浮窗录音文件存在且审核通过，开始保存: " + successFile.getAbsolutePath());
                    saveRecordingToPublicStorage();
                } else {
                    Log.w("FloatingWindow", "悬浮窗录音文件不存在或为null");
                    Toast.makeText(this, "没有录音文件可保存", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 录音按钮功能 - 实现开始录音/停止录音切换
        if (tv_record != null) {
            tv_record.setOnClickListener(v -> {
                // 检查录音权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 没有录音权限，开始权限申请流程
                    Log.d("FloatingWindow", "悬浮窗录音权限未授予，开始权限申请流程");

                    // Without RECORD_AUDIO the tap only starts requestPermission. The user has to
                    // tap again after granting.
                    if (!isRequestingPermission) {
                        requestPermission();
                    }
                    return; // 等待用户授权权限
                }

                // 已有权限，继续录音逻辑
                Log.d("FloatingWindow", "悬浮窗录音权限已授予，可以开始录音");

                if (mSelectBean == null) {
                    Toast.makeText(this, "请先选择一个变声角色", Toast.LENGTH_SHORT).show();
                } else {
                    // Recording is refused while the audio mode is MODE_IN_COMMUNICATION or the
                    // mic is muted, the same test as in handleRecordClick. isRecord and the label
                    // flip before startRecord is called, and they are restored only if it throws.
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (!isRecord) {
                        // 检测麦克风是否处于被占用状态
                        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION || audioManager.isMicrophoneMute()) {
                            Toast.makeText(this, "麦克风被占用", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        isRecord = true;
                        tv_record.setText("正在录音中");
                        // 启动录音
                        try {
                            startRecord();
                        } catch (Exception e) {
                            Log.e("FloatingWindow", "启动录音失败", e);
                            isRecord = false;
                            tv_record.setText("开始录音");
                            Toast.makeText(this, "录音启动失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A second tap shows the take controls and stops recording.
                        // AudioRecordManager then calls onFinish on the listener that startRecord
                        // installed, which is the one from initRecoreListener via
                        // ensureAudioSavePathSet.
                        isRecord = false;
                        tv_record.setText("开始录音");
                        if (ll_already != null) {
                            tv_record.setVisibility(View.GONE);
                            ll_already.setVisibility(View.VISIBLE);
                        }
                        // 停止录音
                        stopRecord();
                    }
                }
            });
        }

        // 播放按钮功能 - 播放变声后的音频文件
        if (tv_player != null) {
            tv_player.setOnClickListener(v -> {
                playSuccessFile();
            });
        }


        // 声音角色列表
        if (rv != null) {
            setupVoiceList(rv);
        }
    }

    /**
     * 处理录音按钮点击逻辑
     */
    private void handleRecordClick(TextView tv_record, LinearLayout ll_already) {
        // The start branch clears temporary AudioFocusHandler instances and every reference to the
        // previous take before recording, so onFinish writes into empty fields. The stop branch
        // swaps the record button for the take controls.
        if (!isRecord) {
            // 开始录音
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION || audioManager.isMicrophoneMute()) {
                Toast.makeText(this, "麦克风被占用", Toast.LENGTH_SHORT).show();
                return;
            }

            // 先清除之前的录音文件引用，确保新录音是独立的
            Log.d("FloatingWindow", "=== 开始新录音，清除之前状态 ===");

            // 清除临时实例
            com.example.zuizhongban.voice.AudioFocusHandler.clearAllTemporaryInstances();

            // 清除当前的录音文件引用
            successFile = null;
            recordFile = null;
            Log.d("FloatingWindow", "已清除successFile和recordFile引用");

            if (audioFocusHandler != null) {
                audioFocusHandler.clearRecordFile();
                Log.d("FloatingWindow", "已清除AudioFocusHandler中的旧录音文件");
            }

            isRecord = true;
            tv_record.setText("正在录音中");
            startRecord();
        } else {
            // 停止录音
            isRecord = false;
            tv_record.setText("点击录音");
            tv_record.setVisibility(View.GONE);
            ll_already.setVisibility(View.VISIBLE);
            stopRecord();
        }
    }



    /**
     * 播放录音文件
     */
    private void playSuccessFile() {
        // Plays successFile only after three gates: a reference, an existing file, and passed
        // moderation. A missing file also clears successFile, so later taps report that nothing is
        // recorded instead of failing on a stale path.
        Log.d("FloatingWindow", "播放按钮被点击，检查录音文件状态");

        if (successFile == null) {
            Log.d("FloatingWindow", "没有可播放的录音文件");
            Toast.makeText(this, "请先录音", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!successFile.exists()) {
            Log.d("FloatingWindow", "录音文件不存在: " + successFile.getAbsolutePath());
            Toast.makeText(this, "录音文件不存在", Toast.LENGTH_SHORT).show();
            successFile = null; // 清除无效引用
            return;
        }

        if (!isAudioModerationPassed) {
            Log.w("FloatingWindow", "⏳ 音频审核未通过，无法播放");
            Toast.makeText(this, "⏳ 音频正在审核中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("FloatingWindow", "开始播放录音文件: " + successFile.getAbsolutePath());
        Toast.makeText(this, "🎵 正在播放变声效果", Toast.LENGTH_SHORT).show();

        // 释放之前的播放器
        if (mediaPlayer != null) {
            // The previous player is released without a stop. The new one is prepared
            // synchronously on the calling thread before start.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // 创建新的播放器
        mediaPlayer = new android.media.MediaPlayer();

        try {
            // 播放期间设置 notMe 标记
            if (audioFocusHandler != null) {
                // notMe marks this app's own playback for AudioFocusHandler while the clip runs.
                // The completion listener lowers it again.
                audioFocusHandler.setNotMe(true);
            }
            
            mediaPlayer.setDataSource(successFile.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);

            // 开始播放
            mediaPlayer.start();

            // 设置播放完成监听器
            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d("FloatingWindow", "录音播放完成");
                // 播放完成后清除 notMe 标记
                if (audioFocusHandler != null) {
                    audioFocusHandler.setNotMe(false);
                }
            });
            
        } catch (IOException e) {
            Log.e("FloatingWindow", "播放录音文件失败", e);
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 设置声音角色列表
     */
    private void setupVoiceList(RecyclerView rv) {
        // 确保mVoiceList不为null
        List<MainBean> dataList = mVoiceList != null ? mVoiceList : new ArrayList<>();
        // Builds a fresh MainAdapter over mVoiceList, or over an empty list when the field is
        // null, and replaces the adapter field. It uses a horizontal LinearLayoutManager.
        Log.d("FloatingWindow", "setupVoiceList被调用，数据量: " + dataList.size());
        Log.d("FloatingWindow", "mVoiceList是否为null: " + (mVoiceList == null));

        // 设置适配器
        adapter = new MainAdapter(R.layout.item_flow_main, dataList);

        // 设置点击事件
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            // Item taps need a logged-in user with vip equal to 1 or admin rights; other users are
            // sent to BecomeMemberActivity. Example: vip 0 and isAdmin false opens that page and
            // leaves the selection unchanged.
            if (MyApplication.mUserData == null) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            if (MyApplication.mUserData.vip != 1 && !MyApplication.mUserData.isAdmin) {
                Toast.makeText(this, "请先充值会员", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, BecomeMemberActivity.class)); // 启动充值页面
                return;
            }
            // 设置选中状态
            setAllUnselect();
            // setAllUnselect clears every flag first, so only the tapped item stays selected. If a
            // take is already on disk, the new voice is applied at once through requestRecord.
            adapter.getData().get(position).setSelect(true);
            adapter.notifyItemChanged(position);
            mSelectBean = adapter.getData().get(position);
            // 如果有录音文件，提交录音
            if (recordFile != null && recordFile.exists()) {
                requestRecord();
            }
        });

        // 设置水平滚动
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(layoutManager);

        rv.setAdapter(adapter);

        Log.d("FloatingWindow", "setupVoiceList完成，adapter数据量: " + adapter.getData().size());
    }
    /**
     * 检查触摸事件是否在移动按钮区域
     */
    private boolean isTouchInMoveButton(android.view.MotionEvent event, ImageView moveButton) {
        if (moveButton == null || moveButton.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        
        // 获取MoveButton的绝对位置
        int[] location = new int[2];
        moveButton.getLocationOnScreen(location);
        
        int moveLeft = location[0] - 20;
        int moveTop = location[1] - 20;
        int moveRight = location[0] + moveButton.getWidth() + 20;
        int moveBottom = location[1] + moveButton.getHeight() + 20;

        // 检查触摸点是否在MoveButton区域内或其附近
        float touchX = event.getRawX();
        float touchY = event.getRawY();
        
        boolean inMoveArea = touchX >= moveLeft && touchX <= moveRight &&
                touchY >= moveTop && touchY <= moveBottom;
        
        if (inMoveArea) {
            Log.d("FloatingWindow", "触摸在移动按钮区域: touch(" + touchX + "," + touchY + "), " +
                  "MoveButton bounds(" + moveLeft + "," + moveTop + "," + moveRight + "," + moveBottom + ")");
        }

        return inMoveArea;
    }


    /**
     * Needs adapter to be set. An empty data list returns without touching the adapter; otherwise
     * every flag is cleared and the same list is passed back in.
     */
    private void setAllUnselect() {
        List<MainBean> dataList = adapter.getData();
        if (dataList.isEmpty())
            return;
        for (MainBean bean : dataList) {
            bean.setSelect(false);
        }
        adapter.setNewData(dataList);
    }


    /**
     * Resets the three visible tabs to the unselected icon, colour and background. Callers then
     * style the chosen tab.
     */
    private void setAllTabsUnselected() {
        iv1.setSelected(false);
        iv3.setSelected(false);
        iv21.setSelected(false);
        tv1.setTextColor(getResources().getColor(R.color.tv_unselect));
        tv3.setTextColor(getResources().getColor(R.color.tv_unselect));
        tv21.setTextColor(getResources().getColor(R.color.tv_unselect));
        ll_1.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_21.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_3.setBackgroundResource(R.drawable.nav_item_normal_bg);
    }

    /**
     * Public page switch for fragments. onPageSelected restyles the tabs when the page actually
     * changes.
     */
    public void setCurrent(int pos) {
        vp_main.setCurrentItem(pos);
    }



    /**
     * Receives RequestEvent on the main thread. startRecordWithoutCancelUI posts one after each
     * main-screen take, which brings that take back here into requestRecord. An empty path is
     * dropped; for a missing file recordFile has already been replaced before the drop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RequestEvent event) {
        String url = event.getUrl();
        if (url == null || url.isEmpty()) {
            android.util.Log.e("MainTabActivity", "录音路径为空，无法处理录音事件");
            return;
        }

        recordFile = new File(url);
        if (recordFile.exists()) {
            Log.e("hao", "requestRecord");
            requestRecord();
        } else {
            android.util.Log.e("MainTabActivity", "录音文件不存在: " + url);
        }
    }

    /**
     * Installs the full-UI listener and replaces any other. ensureAudioSavePathSet calls this
     * before every startRecord, so that path always records with this listener. Its onFinish
     * uploads the take and posts RecordEvent with code 3, but it leaves successFile and the voice
     * change to whoever handles that event.
     */
    private void initRecoreListener() {
        AudioRecordManager.getInstance(MainTabActivity.this).setAudioRecordListener(new IAudioRecordListener() {
            private PopupWindow mRecordWindow;
            private ImageView mStateIV;
            private TextView mStateTV;
            private TextView mTimerTV;

            @Override
            public void initTipView() {
                View view = View.inflate(MainTabActivity.this, R.layout.popup_audio_wi_vo, null);
                mStateIV = view.findViewById(R.id.rc_audio_state_image);
                mStateTV = view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = view.findViewById(R.id.rc_audio_timer);
                // -1 equals MATCH_PARENT for both sizes, so the tip covers the whole screen,
                // centred on ll_root.
                mRecordWindow = new PopupWindow(view, -1, -1);
                mRecordWindow.showAtLocation(ll_root, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // Tip updates are ignored after destroyTipView has nulled the popup.
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                if (mRecordWindow != null) {
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
            }

            @Override
            public void onStartRecord() {
                // Every listener resets moderation here. Each take therefore starts with play,
                // send and save blocked until its own moderation passes.
                Log.d("🎵MainTabActivity", "录音开始，重置审核状态");
                // 录音开始时重置审核状态，确保每次录音都需要等待审核
                resetModerationState();
            }

            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎵MainTabActivity", "📁 普通录音完成回调");
                Log.i("🎵MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎵MainTabActivity", "⏰ 录音时长: " + duration + "秒");
                
                // Only an existing file is uploaded as original and announced. A null Uri or path
                // is just logged.
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        Log.i("🎵MainTabActivity", "📝 普通录音完成，准备上传和审核");
                        // 原始录音上传到OSS并进行审核
                        uploadAudioToOSS(recordFile, "original");
                        // 不在这里播放原音，让用户选择是否进行变声
                        Log.d("🎵MainTabActivity", "📝 录音完成，等待用户选择变声操作");
                        
                        // 发送RecordEvent，通知录音完成
                        EventBus.getDefault().post(new RecordEvent(3, recordFile.getAbsolutePath()));
                    } else {
                        Log.e("🎵MainTabActivity", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎵MainTabActivity", "❌ 录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // Volume maps to eight icons in steps of five, with db / 5 picking the level.
                // Example: db 12 gives 2 and ic_volume_3; any db of 35 or more falls to
                // ic_volume_8.
                switch (db / 5) {
                    case 0:
                        mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        return;
                    case 1:
                        mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        return;
                    case 2:
                        mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        return;
                    case 3:
                        mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        return;
                    case 4:
                        mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        return;
                    case 5:
                        mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        return;
                    case 6:
                        mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        return;
                    default:
                        mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        return;
                }
            }
        });
    }


    /**
     * Public entry used by fragments, the voice list and RequestEvent. It always runs the voice
     * change with the flag false.
     */
    public void requestRecord() {
        requestRecordInternal(false);
    }

    private void requestRecordInternal(final boolean unlockedByAd) {
        Log.d("MainTabActivity", "requestRecordInternal 开始执行变声");
        
        // Preconditions are checked in order: a selected voice, an existing recordFile, a
        // logged-in user (otherwise the SMS login screen opens), no request in flight, and Wi-Fi
        // or cellular transport. Each failure shows a toast and returns before the dialog opens.
        if (mSelectBean == null) {
            Toast.makeText(this, "请选择一个人物", Toast.LENGTH_SHORT).show();
            return;
        }
        if (recordFile == null || !recordFile.exists()) {
            Toast.makeText(this, "请先录音", Toast.LENGTH_SHORT).show();
            return;
        }
        if (MyApplication.mUserData == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SmsLoginActivity.class));
            return;
        }

        // 防止重复调用变声网络请求
        if (isProcessingVoiceChange) {
            Toast.makeText(this, "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查网络连接
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "网络连接不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }

        // 在请求前选择up_key
        String up_key = "kiki".equals(mSelectBean.getNick()) || "adxj".equals(mSelectBean.getNick()) || "ye".equals(mSelectBean.getNick()) ? "12" :
                ("ny1".equals(mSelectBean.getNick()) || "ny2".equals(mSelectBean.getNick()) || "ny3".equals(mSelectBean.getNick())) ? "-12" : "12";

        // up_key is -12 only for the nicks ny1, ny2 and ny3, and 12 for every other nick,
        // including kiki, adxj and ye. Example: nick ny2 sends -12 and nick abc sends 12.
        Log.e("hao", "key:" + up_key);
        Log.e("hao", "name:" + mSelectBean.getNick());

        // 标记开始处理
        isProcessingVoiceChange = true;
        // The flag and the dialog are set before the request is queued. Every callback branch
        // below clears both.
        dialog.show();
        EasyHttp.post("upload")
                .baseUrl(Constants.host("http://203.0.113.10:9080/"))
                .readTimeOut(30 * 1000)  //读取超时时间
                .writeTimeOut(30 * 1000)  //写入超时时间
                .connectTimeout(15 * 1000)  //连接超时时间
                .params("file", recordFile, null) // 上传文件
                .params("name", mSelectBean.getNick())
                .params("up_key", up_key)
                .accessToken(true)
                .timeStamp(true)

                .execute(new ProgressDialogCallBack<String>(null, false, false) {
                    // A transport or API error re-enables requests and reports failure. recordFile
                    // is kept, so the same take can be retried by choosing a voice again.
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        Log.e("hao", "onError:" + e.toString());
                        // 标记处理完成
                        isProcessingVoiceChange = false;
                        dialog.dismiss();
                        Toast.makeText(MainTabActivity.this, "网络错误，变声失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String audioData) {
                        // An empty body ends the request like an error and leaves successFile
                        // untouched.
                        if (StringUtil.isEmpty(audioData)) {
                            // 空应答不是变声结果
                            isProcessingVoiceChange = false;
                            dialog.dismiss();
                            Toast.makeText(MainTabActivity.this, "处理响应数据失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // convertBase64ToAac writes the decoded bytes to a new file under
                            // getFilesDir(). Invalid Base64 makes Base64.decode throw, which lands
                            // in the catch below; that catch also clears the flag and the dialog.
                            Log.d("FloatingWindow", "=== 变声处理成功，开始设置文件 ===");

                            // 转变声文件
                            successFile = convertBase64ToAac(audioData, MainTabActivity.this);
                            Log.d("FloatingWindow", "变声后文件路径: " + successFile.getAbsolutePath());

                            // 只有当变声文件存在且有效时才通知签到VIP系统
                            if (successFile != null && successFile.exists()) {
                                // Sign-in credit requires the decoded file to exist. The one-time
                                // handoff to AudioFocusHandler and the processed upload follow.
                                // updateProcessedAudioInBackend links that upload to the record
                                // opened for the original take.
                                SignInVipManager.onVoiceChangeSucceeded(MainTabActivity.this, 
                                    "main");
                            }

                            // 将变声后的文件设置到AudioFocusHandler中，确保播放的是变声音频（一次性播放模式）
                            audioFocusHandler.setRecordFileOneTime(successFile.getAbsolutePath());
                            Log.d("FloatingWindow", "已将变声文件设置到AudioFocusHandler（一次性播放模式）");
                            
                            // 上传变声音频进行审核
                            uploadAudioToOSS(successFile, "processed");
                            
                            // 标记处理完成
                            isProcessingVoiceChange = false;
                            dialog.dismiss();
                            
                            // 通知MainFragment增加试用次数（变声按钮功能）
                            notifyMainFragmentVoiceChangeSuccess();
                            
                            // playMedia defers when moderation is still pending and sets
                            // shouldPlayAfterModeration, so this call may only arm playback.
                            Log.d("FloatingWindow", "变声完成，等待审核通过后播放");
                            
                            // 审核已通过则立即播放，否则在审核通过后播放
                            playMedia();
                            Log.e("hao", "onSuccess");

                        } catch (Exception e) {
                            Log.e("hao", "onSuccess:" + e.toString());
                            // 标记处理完成
                            isProcessingVoiceChange = false;
                            dialog.dismiss();
                            Toast.makeText(MainTabActivity.this, "处理响应数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 播放媒体文件（只播放变声后的音频）
     * 只有在音频审核通过后才能播放
     */
    public void playMedia() {
        // Plays successFile only; the original take is never played here. When moderation is
        // pending, it arms shouldPlayAfterModeration and returns, and onModerationPassed calls
        // back in one second after the pass.
        Log.d("🎵PlayControl", "尝试播放音频");
        
        // 检查变声后的文件是否存在
        if (successFile == null || !successFile.exists()) {
            Log.w("🎵PlayControl", "❌ 音频文件不存在，无法播放");
            return;
        }
        
        // 检查音频审核是否通过
        if (!isAudioModerationPassed) {
            Log.w("🎵PlayControl", "⏳ 音频审核未通过，暂不播放");
            Log.i("🎵PlayControl", "💡 将在审核通过后自动播放");
            // 标记需要在审核通过后自动播放
            shouldPlayAfterModeration = true;
            return; // 审核未通过，不播放
        }
        
        Log.i("🎵PlayControl", "✅ 审核已通过，开始播放音频");
        
        // 显示播放变声音频的提示
        runOnUiThread(() -> {
            Toast.makeText(MainTabActivity.this, "🎵 正在播放变声效果", Toast.LENGTH_SHORT).show();
        });
        
        try {
            // 释放之前的MediaPlayer资源
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            
            // 创建新的MediaPlayer并设置数据源
            mediaPlayer = new MediaPlayer();
            // Unlike playSuccessFile, this path uses audioFocusHandler without a null check. It
            // relies on onCreate having created the handler.
            mediaPlayer.setDataSource(successFile.getAbsolutePath());
            
            // 设置当前播放的是变声音频，不是原音
            audioFocusHandler.setNotMe(true);
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            
            Log.i("🎵PlayControl", "🔊 音频开始播放");
            
            // 设置播放完成监听器
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("🎵PlayControl", "✅ 音频播放完成");
                    // 播放完成后重置状态
                    audioFocusHandler.setNotMe(false);
                }
            });
            
        } catch (IOException e) {
            Log.e("🎵PlayControl", "❌ 播放音频失败: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }
    
    /**
     * 通知MainFragment变声成功，增加试用次数
     */
    private void notifyMainFragmentVoiceChangeSuccess() {
        // Relies on index 0 of mFragments being the MainFragment added in onCreate. Any other type
        // at that index is skipped, and exceptions are only logged.
        try {
            if (mFragments != null && !mFragments.isEmpty()) {
                Fragment mainFragment = mFragments.get(0);
                if (mainFragment instanceof MainFragment) {
                    // 调用MainFragment的incrementTrialCount方法
                    ((MainFragment) mainFragment).incrementTrialCount();
                    Log.d("MainTabActivity", "已通知MainFragment消耗试用次数");
                }
            }
        } catch (Exception e) {
            Log.e("MainTabActivity", "通知MainFragment失败: " + e.getMessage());
        }
    }

    private void loadData() {
        if (mAudioDir.exists()) {
            File[] files = mAudioDir.listFiles();
            for (File file : files) {
                if (file.getAbsolutePath().endsWith("m4a")) {

                }
            }
        }
    }


    /**
     * @param base64String base64编码的字符串
     * @param context      context
     * @return File aac的文件
     */
    public File convertBase64ToAac(String base64String, Context context) {
        // Decodes with Base64.DEFAULT and writes to <millis>output.aac in the context's files
        // directory. A write IOException is printed and the File is still returned, so the
        // returned file may not exist.
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);

        // 创建一个文件对象来保存转换后的AAC文件
        File outputFile = new File(context.getFilesDir(), System.currentTimeMillis() + "output.aac");

        // 将解码后的字节数组写入文件
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            fos.write(decodedBytes);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outputFile;
    }


    /**
     * Requires the overlay grant only for VIP or admin users, because isVipOrAdmin is passed as
     * requireFloatingWindowPermission. Example: vip 0 and isAdmin false skip the overlay check and
     * need only RECORD_AUDIO. vip 1 without the overlay grant is sent to the settings page instead
     * of recording.
     */
    public void startRecord() {
        Log.d("MainTabActivity", "=== startRecord() 被调用 ===");
        
        // 检查VIP或Admin权限，决定是否需要悬浮窗权限
        boolean isVipOrAdmin = (MyApplication.mUserData != null && 
                (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin));
        
        Log.d("MainTabActivity", "startRecord: isVipOrAdmin=" + isVipOrAdmin + ", requireFloatingWindowPermission=" + isVipOrAdmin);
        
        if (!isRecordingEnabled(isVipOrAdmin)) {
            Log.d("MainTabActivity", "startRecord: 权限检查失败，取消录音");
            return;
        }
        Log.d("MainTabActivity", "startRecord: 权限检查通过，准备调用AudioRecordManager.startRecord()");
        
        // 确保音频保存路径已设置
        ensureAudioSavePathSet();
        
        try {
            // Recorder exceptions are only logged. Callers keep their own isRecord and label
            // state.
            AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
            Log.d("MainTabActivity", "startRecord: AudioRecordManager.startRecord() 调用成功");
        } catch (Exception e) {
            Log.e("MainTabActivity", "startRecord: AudioRecordManager.startRecord() 调用异常", e);
        }
    }
    
    /**
     * 确保音频保存路径已设置
     */
    private void ensureAudioSavePathSet() {
        // Recreates the LQR_AUDIO directory if needed, reapplies the path and the 60-second cap,
        // and reinstalls the initRecoreListener listener. Whatever listener was installed before
        // is replaced.
        if (mAudioDir == null) {
            mAudioDir = new File(getFilesDir(), "LQR_AUDIO");
        }
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }
        
        // 确保AudioRecordManager使用正确的路径
        AudioRecordManager.getInstance(MainTabActivity.this).setAudioSavePath(
                mAudioDir.getAbsolutePath());
        
        // 最长录音60秒
        AudioRecordManager.getInstance(MainTabActivity.this).setMaxVoiceDuration(60);
        
        // 重新初始化录音监听器，确保使用正确的回调
        initRecoreListener();
        Log.d("MainTabActivity", "ensureAudioSavePathSet: 音频保存路径已设置为 " + mAudioDir.getAbsolutePath());
    }
    
    /**
     * Passing true keeps the listener currently installed on the shared AudioRecordManager.
     * Passing false installs the listener that uploads and posts RecordEvent without a voice
     * change. Neither branch resets the save path, unlike startRecord.
     */
    public void startRecordWithCustomBehavior(boolean autoVoiceChange) {
        // 检查VIP或Admin权限，决定是否需要悬浮窗权限
        boolean isVipOrAdmin = (MyApplication.mUserData != null && 
                (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin));
        if (!isRecordingEnabled(isVipOrAdmin)) {
            return;
        }
        
        if (autoVoiceChange) {
            // 使用当前已设置的录音监听器
            AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
        } else {
            // 换成录音完成后不自动变声的监听器
            setupRecordListenerWithoutAutoVoiceChange();
            AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
        }
    }

    /**
     * 设置录音监听器 - 不自动变声，仅录音完成进行音频审核并上传
     */
    private void setupRecordListenerWithoutAutoVoiceChange() {
        // Shows the same tip UI as initRecoreListener, with null checks on the state icon.
        // onFinish uploads the original and posts RecordEvent code 3 without setting successFile.
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            private PopupWindow mRecordWindow;
            private ImageView mStateIV;
            private TextView mStateTV;
            private TextView mTimerTV;

            @Override
            public void initTipView() {
                // 从XML布局文件中获取View
                View view = View.inflate(MainTabActivity.this, R.layout.popup_audio_wi_vo, null);
                mStateIV = view.findViewById(R.id.rc_audio_state_image);
                mStateTV = view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = view.findViewById(R.id.rc_audio_timer);
                mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRecordWindow.showAtLocation(ll_root, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);

            }

            @Override
            public void setTimeoutTipView(int counter) {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                if (mRecordWindow != null) {
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
            }

            @Override
            public void onStartRecord() {
                Log.d("🎵MainTabActivity", "录音开始，重置审核状态");
                // ✅ 重置审核状态
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎵MainTabActivity", "📁 录音完成（不自动变声）");
                Log.i("🎵MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                
                // A null Uri or path returns without further work, and a missing file is dropped
                // without a log entry.
                if (audioPath == null || audioPath.getPath() == null) {
                    return;
                }
                
                recordFile = new File(audioPath.getPath());
                if (recordFile.exists()) {
                    Log.i("🎵MainTabActivity", "📝 录音完成（不自动变声），准备上传和审核");
                    // ✅ 上传原始音频到OSS并进行审核
                    uploadAudioToOSS(recordFile, "original");
                    
                    // ✅ 发送录音完成事件，但不触发自动变声
                    Log.d("🎵MainTabActivity", "📢 发送录音完成事件（不自动变声）");
                    
                    EventBus.getDefault().post(new RecordEvent(3, recordFile.getAbsolutePath()));
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // Uses the same five-unit buckets as the other listener. The null checks skip
                // updates once destroyTipView has run.
                switch (db / 5) {
                    case 0:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        }
                        break;
                    case 1:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        }
                        break;
                    case 2:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        }
                        break;
                    case 3:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        }
                        break;
                    case 4:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        }
                        break;
                    case 5:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        }
                        break;
                    case 6:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        }
                        break;
                    default:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        }
                        break;
                }

            }

        });
    }
    
    /**
     * 主界面录音开始（不显示录音提示和取消提示）
     */
    public void startRecordWithoutCancelUI() {
        // ✅ 检查录制权限，VIP或管理员传入true
        boolean isVipUser = false;
        // Applies the same VIP/admin rule as startRecord for the overlay check. mAudioDir is used
        // without a null check, so an earlier setup must have set it.
        if (MyApplication.mUserData != null) {
            isVipUser = (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin);
        }
        if (!isRecordingEnabled(isVipUser)) {
            return;
        }
        
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }

        // 临时设置录音监听器，不显示PopupWindow（不显示取消按钮）
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            // Every tip callback is empty, so no popup or cancel hint appears. Only start and
            // finish do work.
            @Override
            public void initTipView() {
                // 不显示录音提示窗口
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // 不显示超时提示
            }

            @Override
            public void setRecordingTipView() {
                // 不显示录音状态提示
            }

            @Override
            public void setAudioShortTipView() {
                // 不显示录音过短提示
            }

            @Override
            public void setCancelTipView() {
                // 不显示取消录音提示（这是关键：不显示取消按钮）
            }

            @Override
            public void destroyTipView() {
                // 不需要销毁任何视图
            }

            @Override
            public void onStartRecord() {
                Log.d("MainTabActivity", "录音开始，重置审核状态");
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎙️MainTabActivity", "📁 主界面录音完成");
                Log.i("🎙️MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎙️MainTabActivity", "⏰ 录音时长: " + duration + "秒");
                
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        // Unlike the initRecoreListener listener, this one sets successFile to the
                        // raw take at once. Send and save act on that take until requestRecord
                        // replaces it with the changed clip.
                        successFile = recordFile;
                        Log.i("🎙️MainTabActivity", "📝 主界面录音完成，准备上传和审核");
                        
                        // ✅ 上传原始音频到OSS并进行审核
                        uploadAudioToOSS(recordFile, "original");
                        
                        // ✅ 主界面录音也触发加工，使用RequestEvent
                        Log.d("🎙️MainTabActivity", "📢 发送RequestEvent事件");
                        // The event returns through onRecordEvent into requestRecord on the main
                        // thread.
                        EventBus.getDefault().post(new RequestEvent(recordFile.getAbsolutePath()));
                    } else {
                        Log.e("🎙️MainTabActivity", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎙️MainTabActivity", "❌ 录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // 不需要显示音量变化
            }
        });
        
        AudioRecordManager.getInstance(this).startRecord();
    }
    
    /**
     * 准备取消录音
     */
    public void willCancelRecord() {
        // willCancelRecord and continueRecord forward to the shared AudioRecordManager singleton.
        // The callbacks they cause go to whichever listener is installed at that moment.
        AudioRecordManager.getInstance(this).willCancelRecord();
    }
    
    /**
     * 继续录音
     */
    public void continueRecord() {
        AudioRecordManager.getInstance(this).continueRecord();
    }
    
    public void stopRecord() {
        AudioRecordManager.getInstance(this).stopRecord();
    }
    
    /**
     * Forwards to the recorder singleton. The callbacks that result go to whichever listener is
     * installed at the time.
     */
    public void destroyRecord() {
        AudioRecordManager.getInstance(this).destroyRecord();
    }
    
    /**
     * setRecordFile passes a path to AudioFocusHandler. setRecordFileOneTime, used after a voice
     * change and by the send broadcast, is the one-time variant. Both do nothing before
     * audioFocusHandler exists.
     */
    public void setRecordFile(String path) {
        if (audioFocusHandler != null) {
            audioFocusHandler.setRecordFile(path);
        }
    }
    
    public void setRecordFileOneTime(String path) {
        if (audioFocusHandler != null) {
            audioFocusHandler.setRecordFileOneTime(path);
        }
    }
    
    /**
     * 开始悬浮窗录音
     */
    private void startFloatingWindowRecord() {
        Log.d("FloatingWindow", "开始悬浮窗录音");
        
        // 清除所有临时变量实例，确保状态一致（与主界面保持一致）
        AudioFocusHandler.clearAllTemporaryInstances();
        
        // 清除之前的录音文件记录，确保状态一致
        this.successFile = null;
        this.recordFile = null;
        Log.d("FloatingWindow", "悬浮窗录音前清除之前的录音文件");
        
        // 检查录音权限（正在请求权限时不再重复请求）
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) 
            != PackageManager.PERMISSION_GRANTED) {
            Log.d("FloatingWindow", "录音权限未授予，需要权限但避免重复弹窗");
            if (!isRequestingPermission) {
                requestPermission();
            }
            return;
        }
        
        // 确保目录存在
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }
        
        // 先停止任何正在进行的录音（防止冲突）
        try {
            AudioRecordManager.getInstance(this).destroyRecord();
        } catch (Exception e) {
            Log.w("FloatingWindow", "停止之前录音时出错: " + e.getMessage());
        }
        
        // 设置悬浮窗专用的录音监听器
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {
                // 悬浮窗录音不显示提示
            }
            
            @Override
            public void setTimeoutTipView(int counter) {}
            
            @Override
            public void setRecordingTipView() {}
            
            @Override
            public void setAudioShortTipView() {}
            
            @Override
            public void setCancelTipView() {}
            
            @Override
            public void destroyTipView() {}
            
            @Override
            public void onStartRecord() {
                // ✅ 与主界面保持一致：录音开始时重置审核状态
                Log.d("FloatingWindow", "悬浮窗录音开始，重置审核状态");
                resetModerationState();
            }
            
            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎈FloatingWindow", "📁 悬浮窗录音完成");
                Log.i("🎈FloatingWindow", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎈FloatingWindow", "⏰ 录音时长: " + duration + "秒");
                
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        // ✅ 与主界面保持一致：设置successFile
                        successFile = recordFile;
                        
                        Log.i("🎈FloatingWindow", "📝 悬浮窗录音完成，准备上传和审核");
                        
                        // ✅ 上传原始音频到OSS并进行审核（与主界面保持一致）
                        uploadAudioToOSS(recordFile, "original");
                        
                        // ✅ 调用主界面的变声逻辑
                        if (mSelectBean != null) {
                            Log.d("🎈FloatingWindow", "🔧 开始执行变声处理");
                            requestRecord();
                        } else {
                            Log.w("🎈FloatingWindow", "⚠️  mSelectBean为null，无法进行变声处理");
                        }
                    } else {
                        Log.e("🎈FloatingWindow", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎈FloatingWindow", "❌ 悬浮窗录音完成但audioPath为null");
                }
            }
            
            @Override
            public void onAudioDBChanged(int db) {
                // 悬浮窗录音不显示音量变化
            }
        });
        
        // ✅ 延迟启动录音，避免停止录音时的冲突
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
                } catch (Exception e) {
                    Log.e("FloatingWindow", "开始录音失败: " + e.getMessage(), e);
                    Toast.makeText(MainTabActivity.this, "录音失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }, 100);
    }
    
    /**
     * 停止悬浮窗录音
     */
    private void stopFloatingWindowRecord() {
        try {
            AudioRecordManager.getInstance(this).stopRecord();
        } catch (Exception e) {
            Log.e("FloatingWindow", "停止录音失败: " + e.getMessage(), e);
        }
    }
    
    // 供其他页面调用的发送选择弹窗方法
    public void showSendChoiceDialogPublic() {
        // 检查是否有可用的相关录音文件
        if (successFile == null || !successFile.exists()) {
            // Public path for fragments with the same gates as the overlay send button. It sends
            // no broadcast, so AudioFocusHandler is not updated here.
            Log.w("SendDialog", "没有可发送的录音文件");
            Toast.makeText(this, "没有录音文件可发送", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查审核状态
        if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
            Log.w("SendDialog", "音频未通过审核，无法发送");
            return;
        }
        
        // 显示发送选择弹窗
        showSendChoiceDialog();
    }
    
    /**
     * 显示发送选择弹窗
     */
    private void showSendChoiceDialog() {
        // Tapping outside cancels the dialog. Each option dismisses it first and then launches its
        // app; no file is attached to the launch intent.
        Toast.makeText(this, "显示发送选择对话框", Toast.LENGTH_SHORT).show(); // 调试提示
        
        // 创建自定义布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_send_choice, null);
        
        // 获取布局中的组件
        LinearLayout llWechat = dialogView.findViewById(R.id.ll_wechat);
        LinearLayout llQq = dialogView.findViewById(R.id.ll_qq);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        
        // 创建Dialog
        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(dialogView);
        
        // 设置Dialog的位置和大小
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // 设置动画
        window.setWindowAnimations(R.style.dialogAnim);
        
        dialog.setCanceledOnTouchOutside(true);
        
        // 设置点击事件
        llWechat.setOnClickListener(v -> {
            Toast.makeText(this, "点击了微信选项", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            openWechat();
        });
        
        llQq.setOnClickListener(v -> {
            Toast.makeText(this, "点击了QQ选项", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            openQQ();
        });
        
        tvCancel.setOnClickListener(v -> {
            Toast.makeText(this, "点击了取消", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        
        dialog.show();
    }
    
    /**
     * 打开微信
     */
    private void openWechat() {
        // A single package is tried. tryOpenApp returns false if that package is missing or has no
        // launch intent.
        if (!tryOpenApp("com.tencent.mm", "微信")) {
            Toast.makeText(this, "未安装微信，请先安装微信应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开QQ - 尝试多个包名
     */
    private void openQQ() {
        // Tries the listed packages in order and stops at the first one tryOpenApp can launch.
        // Only if all six fail is the not-installed toast shown.
        Toast.makeText(this, "正在尝试打开QQ...", Toast.LENGTH_SHORT).show(); // 调试提示
        Log.d("QQLaunch", "开始尝试打开QQ应用");
        
        // 尝试多个可能的QQ包名
        String[] qqPackages = {
            "com.tencent.mobileqq",      // 标准QQ包名
            "com.tencent.qqlite",        // QQ轻量版
            "com.tencent.tim",           // 腾讯TIM
            "com.tencent.qq",            // 可能的变体
            "com.tencent.qqmusic",       // QQ音乐（备用）
            "com.tencent.mobileqqi"      // QQ国际版
        };
        
        Log.d("QQLaunch", "尝试" + qqPackages.length + "个QQ包名变体");
        
        for (int i = 0; i < qqPackages.length; i++) {
            String packageName = qqPackages[i];
            Log.d("QQLaunch", "尝试第" + (i + 1) + "个包名: " + packageName);
            
            if (tryOpenApp(packageName, "QQ")) {
                Log.d("QQLaunch", "成功打开QQ: " + packageName);
                return;
            }
        }
        
        Log.d("QQLaunch", "所有QQ包名都尝试失败");
        Toast.makeText(this, "未安装QQ，请先安装QQ应用", Toast.LENGTH_LONG).show();
    }

    /**
     * 尝试打开应用
     * @param packageName 包名
     * @param appName 应用名称
     * @return 是否成功打开
     */
    public boolean tryOpenApp(String packageName, String appName) {
        // getPackageInfo throws NameNotFoundException for a missing package, which is reported as
        // false. An installed package without a launcher activity also gives false.
        // FLAG_ACTIVITY_NEW_TASK starts the other app in its own task.
        try {
            Log.d("AppLaunch", "正在尝试打开应用: " + packageName);
            
            PackageManager packageManager = getPackageManager();
            try {
                packageManager.getPackageInfo(packageName, 0);
                Log.d("AppLaunch", packageName + " 已安装");
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("AppLaunch", packageName + " 未安装");
                return false;
            }

            // 尝试获取启动Intent
            android.content.Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                Log.d("AppLaunch", "获取到启动Intent: " + launchIntent.toString());
                
                launchIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                Log.d("AppLaunch", "启动" + appName + "成功");

                // 提示用户操作
                Toast.makeText(this, "请在" + appName + "中按住说话发送语音",
                        Toast.LENGTH_LONG).show();
                return true;
            } else {
                Log.d("AppLaunch", packageName + " 的启动Intent为null");
            }

        } catch (Exception e) {
            Log.e("AppLaunch", packageName + " 打开失败", e);
        }

        return false;
    }

    /**
     * 保存录音文件到公共存储空间
     */
    private void saveRecordingToPublicStorage() {
        // Checks run in order: moderation, then the write grant below Android Q, then the file.
        // Without the grant it requests code 1001 and returns, and onRequestPermissionsResult
        // re-enters here after a grant. The name uses the local time as yyyyMMdd_HHmmss.
        try {
            // 检查音频审核状态
            if (!com.example.zuizhongban.util.AudioModerationChecker.checkModerationStatus(
                    this.isAudioModerationPassed, this, false)) {
                Log.w("SaveRecording", "❌ 音频未通过审核，终止保存操作");
                Toast.makeText(this, "音频正在审核中或未通过审核，暂时无法保存", Toast.LENGTH_LONG).show();
                return;
            }
            
            // 检查存储权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                    return;
                }
            }
            
            // 检查录音文件是否存在
            if (successFile == null || !successFile.exists()) {
                Toast.makeText(this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 保存的是审核通过的音频文件
            Log.i("SaveRecording", "✅ 开始保存审核通过的录音文件: " + successFile.getName());
            
            // 生成文件名
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault());
            String timestamp = sdf.format(new java.util.Date());
            String fileName = "变声录音_" + timestamp + ".m4a";
            
            // From Q onward the MediaStore writer is used without a storage grant. Older versions
            // write the public Downloads folder directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                saveToDownloadsWithMediaStore(successFile, fileName);
            } else {
                // Android 9 及以下使用传统方式
                saveToDownloadsLegacy(successFile, fileName);
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "保存录音文件失败", e);
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 使用 MediaStore 保存到 Downloads 目录
     */
    private void saveToDownloadsWithMediaStore(File sourceFile, String fileName) {
        // Inserts a Downloads row under Download/VoiceChanger with MIME type audio/mp4 and copies
        // in 1 KB chunks through the row's file descriptor. History is then recorded against the
        // private source path. Any failure, including a null insert result, falls back to the
        // legacy writer.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "audio/mp4");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VoiceChanger");
            
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            
            if (uri != null) {
                // 复制文件内容
                FileInputStream inputStream = new FileInputStream(sourceFile);
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
                FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, and the > 0 test ends the loop there.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                
                inputStream.close();
                outputStream.close();
                pfd.close();
                
                Log.d("FloatingWindow", "录音文件保存成功到Downloads: " + fileName);
                Toast.makeText(this, "录音已保存到Downloads/VoiceChanger/" + fileName, Toast.LENGTH_LONG).show();
                
                // 保存历史记录
                saveToHistoryRecord(sourceFile.getAbsolutePath(), fileName);
            } else {
                throw new IOException("无法创建文件URI");
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "MediaStore保存失败", e);
            // 回退到传统方法
            saveToDownloadsLegacy(sourceFile, fileName);
        }
    }
    
    /**
     * 传统方法保存 (Android 9 及以下)
     */
    private void saveToDownloadsLegacy(File sourceFile, String fileName) {
        try {
            // Writes into the public Downloads/VoiceChanger folder, creating it if needed, and
            // asks the media scanner to index the copy. History records the copy's path, whereas
            // the MediaStore branch records the source path.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File appDir = new File(downloadsDir, "VoiceChanger");
            
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            
            File destFile = new File(appDir, fileName);
            
            // 复制文件
            FileInputStream inputStream = new FileInputStream(sourceFile);
            FileOutputStream outputStream = new FileOutputStream(destFile);
            
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            
            inputStream.close();
            outputStream.close();
            
            // 通知媒体扫描器
            android.content.Intent mediaScanIntent = new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(android.net.Uri.fromFile(destFile));
            sendBroadcast(mediaScanIntent);
            
            Log.d("FloatingWindow", "录音文件保存成功: " + destFile.getAbsolutePath());
            Toast.makeText(this, "录音已保存到: " + destFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            
            // 保存历史记录
            saveToHistoryRecord(destFile.getAbsolutePath(), fileName);
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "传统方法保存失败", e);
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        // Counts only Wi-Fi or cellular transport on the active network. Example: an Ethernet-only
        // active network returns false, and so does no active network.
        android.net.ConnectivityManager cm = 
            (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            android.net.Network network = cm.getActiveNetwork();
            if (network != null) {
                android.net.NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                return capabilities != null && 
                       (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR));
            }
        }
        return false;
    }

    /**
     * 保存录音文件到历史记录
     */
    private void saveToHistoryRecord(String filePath, String fileName) {
        // The entry uses the current time, the file length as its size and 0 as its duration. A
        // path that no longer exists writes nothing, and any failure, including in
        // VoiceHistoryManager, is only logged.
        try {
            android.util.Log.d("MainTabActivity", "开始保存历史记录: " + fileName);
            
            // 获取变声类型
            String voiceType = "原音";
            java.io.File audioFile = new java.io.File(filePath);
            
            if (!audioFile.exists()) {
                android.util.Log.e("MainTabActivity", "文件不存在: " + filePath);
                return;
            }
            
            try {
                if (mSelectBean != null) {
                    voiceType = mSelectBean.getName();
                } else {
                    // 从SharedPreferences获取最后选择的变声包
                    android.content.SharedPreferences prefs = getSharedPreferences("voice_settings", Context.MODE_PRIVATE);
                    voiceType = prefs.getString("current_voice_type", "原音");
                }
            } catch (Exception e) {
                android.util.Log.e("MainTabActivity", "获取变声类型失败: " + e.getMessage());
            }
            
            // 创建历史记录对象
            long currentTime = System.currentTimeMillis();
            
            com.example.zuizhongban.bean.VoiceHistoryBean history = 
                new com.example.zuizhongban.bean.VoiceHistoryBean(fileName, filePath, voiceType, currentTime);
            
            // 设置文件信息
            history.setFileSize(audioFile.length());
            history.setDuration(0);
            
            // 使用VoiceHistoryManager保存
            com.example.zuizhongban.util.VoiceHistoryManager historyManager = 
                new com.example.zuizhongban.util.VoiceHistoryManager(this);
            historyManager.addHistory(history);
            
            android.util.Log.d("MainTabActivity", "历史记录保存成功: " + fileName + ", 类型: " + voiceType);
            
        } catch (Exception e) {
            android.util.Log.e("MainTabActivity", "保存历史记录失败: " + e.getMessage(), e);
        }
    }

    /**
     * Cleanup order: leave the activity manager, cancel the pending exit reset, close the floating
     * window, release the player, unregister the receiver, then EventBus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 从Activity管理器中移除当前Activity
        AppActivityManager.getInstance().removeActivity(this);
        android.util.Log.d("MainTabActivity", "[onDestroy] MainTabActivity 已从Activity管理器移除");
        
        // 清理双击退出Handler
        if (exitHandler != null) {
            exitHandler.removeCallbacks(resetWaitingStateRunnable);
            android.util.Log.d("DoubleClickExit", "[onDestroy] exitHandler已清理");
        }
        
        // 关闭悬浮窗
        closeFloatingWindow();

        // 释放MediaPlayer
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        // 取消注册广播接收器
        if (audioSetupReceiver != null) {
            try {
                unregisterReceiver(audioSetupReceiver);
                Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注销");
            } catch (Exception e) {
                Log.e("AudioSetupReceiver", "注销广播接收器失败", e);
            }
        }
        
        // 注销EventBus
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
    
    @Override
    protected void onPause() {
        // Clears isCreatingFloatingWindow, so a flag left set while paused cannot block the
        // delayed overlay check in onResume.
        super.onPause();
        // Activity暂停时，重置创建标志，允许恢复时重新创建
        isCreatingFloatingWindow = false;
        Log.d("FloatingWindow", "Activity暂停，重置悬浮窗创建标志");
    }

    @Override
    protected void onResume() {
        // Each resume re-registers the send receiver, clears temporary audio state and checks the
        // overlay after 1.2 s. When fi is set, it also runs the sign-in, update and VIP chain
        // after 2 s.
        super.onResume();
        Log.d("FloatingWindow", "Activity恢复");
        
        // 重新注册广播接收器
        if (audioSetupReceiver == null) {
            Log.d("AudioSetupReceiver", "Activity恢复时发现广播接收器为null，重新初始化");
            initAudioSetupReceiver();
        } else {
            Log.d("AudioSetupReceiver", "Activity恢复时广播接收器已存在，检查注册状态");
            // 先确保接收器已注销，然后重新注册
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That case is only logged, and registration proceeds with a new
                // instance.
                unregisterReceiver(audioSetupReceiver);
                Log.d("AudioSetupReceiver", "先注销旧的广播接收器");
            } catch (Exception e) {
                Log.d("AudioSetupReceiver", "注销旧接收器失败（可能已注销）: " + e.getMessage());
            }
            initAudioSetupReceiver();
        }
        
        // 清理可能的语音包音频状态缓存
        clearVoicePackageAudioState();
        
        // 延迟检查悬浮窗状态（避免与创建时冲突）
        new Handler().postDelayed(() -> {
            Log.d("FloatingWindow", "Activity恢复后检查悬浮窗状态");
            checkAndRestoreFloatingWindow();
        }, 1200); // 延迟1.2秒
        // 检查是否需要显示签到奖励弹窗
        boolean userAgreementAccepted = (boolean) com.example.zuizhongban.util.SharePreferenceUtils.get(this, "fi", false);
        android.util.Log.d("SignInVip", "[签到弹窗] onResume: userAgreementAccepted=" + userAgreementAccepted + ", mUserData=" + (com.example.zuizhongban.MyApplication.mUserData != null ? com.example.zuizhongban.MyApplication.mUserData.id : "null"));
        if (userAgreementAccepted) {
            new android.os.Handler().postDelayed(() -> {
                android.util.Log.d("SignInVip", "[签到弹窗] onResume 延迟2秒后触发, mUserData=" + (com.example.zuizhongban.MyApplication.mUserData != null ? com.example.zuizhongban.MyApplication.mUserData.id : "null"));
                try {
                    checkAndShowSignInThenVipDialog();
                } catch (Exception e) {
                    android.util.Log.e("VipDialog", "onResume中显示VIP弹窗失败", e);
                }
            }, 2000);
        }
    }
    
    /**
     * 初始化悬浮窗音频设置广播接收器
     */
    private void initAudioSetupReceiver() {
        // Builds a new receiver on every call and stores it in audioSetupReceiver. A registration
        // failure resets the field to null, so the next onResume builds a fresh one.
        Log.d("AudioSetupReceiver", "=== 开始初始化悬浮窗音频设置广播接收器 ===");
        
        audioSetupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    Log.d("AudioSetupReceiver", "=== 收到广播 ===");
                    Log.d("AudioSetupReceiver", "广播Action: " + action);
                    Log.d("AudioSetupReceiver", "接收器实例: " + this.hashCode());
                    
                    // 处理悬浮窗音频设置广播
                    if ("com.example.zuizhongban.SET_AUDIO_FOR_SEND".equals(action)) {
                        // Only the send action is handled. Its path goes to AudioFocusHandler for
                        // one playback, and a missing path or handler is just logged.
                        String filePath = intent.getStringExtra("file_path");
                        Log.d("AudioSetupReceiver", "收到悬浮窗音频设置广播: " + filePath);
                        Log.d("AudioSetupReceiver", "audioFocusHandler状态: " + (audioFocusHandler != null ? "存在" : "null"));
                        
                        if (filePath != null && audioFocusHandler != null) {
                            audioFocusHandler.setRecordFileOneTime(filePath);
                            Log.d("AudioSetupReceiver", "已设置悬浮窗音频到主AudioFocusHandler，等待音频焦点时播放");
                        } else {
                            Log.w("AudioSetupReceiver", "设置广播参数无效: filePath=" + filePath + ", audioFocusHandler=" + (audioFocusHandler != null));
                        }
                    } else {
                        Log.w("AudioSetupReceiver", "收到未知广播Action: " + action);
                    }
                } catch (Exception e) {
                    Log.e("AudioSetupReceiver", "处理悬浮窗广播失败", e);
                }
            }
        };
        
        // 注册接收器
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("com.example.zuizhongban.SET_AUDIO_FOR_SEND");
            
            Log.d("AudioSetupReceiver", "准备注册广播接收器，接收器实例: " + audioSetupReceiver.hashCode());
            Log.d("AudioSetupReceiver", "Android版本: " + android.os.Build.VERSION.SDK_INT);
            
            // Android 13+ 需要指定导出标志
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Both branches register the receiver as not exported. ContextCompat applies that
                // flag on versions below TIRAMISU.
                registerReceiver(audioSetupReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
                Log.d("AudioSetupReceiver", "使用RECEIVER_NOT_EXPORTED方式注册");
            } else {
                // 低版本由权限限定只收本应用的广播
                androidx.core.content.ContextCompat.registerReceiver(this, audioSetupReceiver, filter,
                        androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
                Log.d("AudioSetupReceiver", "使用ContextCompat RECEIVER_NOT_EXPORTED方式注册");
            }
            Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注册成功");
        } catch (Exception e) {
            Log.e("AudioSetupReceiver", "注册广播接收器失败", e);
            audioSetupReceiver = null;
        }
    }
    
    /**
     * 清理语音包音频状态缓存，确保应用隔离
     */
    private void clearVoicePackageAudioState() {
        // Removes temporary AudioFocusHandler instances and lowers notMe on the main one. The main
        // instance keeps its audio file, so a clip set for sending survives leaving and returning
        // to the app.
        try {
            Log.d("VoicePackageCleanup", "=== Activity恢复时清理语音包音频状态 ===");
            
            // 清理可能残留的临时实例（避免静音）
            com.example.zuizhongban.voice.AudioFocusHandler.clearAllTemporaryInstances();
            
            // 重置主实例状态，保留其音频文件
            if (audioFocusHandler != null) {
                audioFocusHandler.setNotMe(false);
                
                Log.d("VoicePackageCleanup", "保留主实例音频文件状态，避免影响悬浮窗录音");
                Log.d("VoicePackageCleanup", "当前活跃AudioFocusHandler实例数: " + com.example.zuizhongban.voice.AudioFocusHandler.getActiveInstanceCount());
            }
            
            Log.d("VoicePackageCleanup", "=== 语音包状态清理完成，应用已隔离 ===");
            
        } catch (Exception e) {
            Log.e("VoicePackageCleanup", "清理语音包音频状态失败", e);
        }
    }
    
    /**
     * 检查并恢复悬浮窗状态
     */
    private void checkAndRestoreFloatingWindow() {
        // Runs 1.2 s after resume. With a logged-in user and the overlay grant, it recreates the
        // overlay only when isFloatingWindowReallyShowing reports none, and
        // canCreateFloatingWindow can still refuse.
        try {
            // 检查用户登录状态
            if (com.example.zuizhongban.MyApplication.mUserData == null) {
                Log.d("FloatingWindow", "Activity恢复时用户未登录，不创建悬浮窗");
                return;
            }
            
            // 检查悬浮窗权限
            if (!Settings.canDrawOverlays(this)) {
                Log.d("FloatingWindow", "Activity恢复时没有悬浮窗权限");
                return;
            }
            
            // 检查悬浮窗是否存在
            boolean shouldCreateFloatingWindow = !isFloatingWindowReallyShowing();
            
            if (shouldCreateFloatingWindow) {
                Log.d("FloatingWindow", "Activity恢复时发现悬浮窗不存在，尝试重新创建");
                tryInitializeFloatingWindow();
            } else {
                Log.d("FloatingWindow", "Activity恢复时悬浮窗已存在，无需重新创建");
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "检查和恢复悬浮窗失败: " + e.getMessage(), e);
        }
    }

    /**
     * 检查悬浮窗是否真实显示
     */
    private boolean isFloatingWindowReallyShowing() {
        try {
            // Stricter than isFloatingWindowShowing(): a detached view counts as missing unless it
            // was created within 2 s. Example: flag true, view detached, created 3 s ago gives
            // false, so onResume tries to recreate the overlay.
            if (!isFloatingWindowShowing || floatingView == null) {
                return false;
            }
            
            // 如果悬浮窗在2秒内创建，认为是有效的
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastFloatingWindowCreateTime < 2000) {
                Log.d("FloatingWindow", "悬浮窗在2秒内创建，认为有效");
                return true;
            }
            
            // 检查悬浮窗视图是否已附加到窗口
            boolean isAttached = floatingView.isAttachedToWindow();
            Log.d("FloatingWindow", "悬浮窗视图附加状态: " + isAttached);
            
            return isAttached;
        } catch (Exception e) {
            Log.e("FloatingWindow", "检查悬浮窗真实状态失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 安全启动音频服务
     */
    private void startSoundServiceSafely() {
        // Skips the service without RECORD_AUDIO. From Android O it uses startForegroundService,
        // which obliges SoundService to call startForeground soon after it starts.
        try {
            // 检查录音权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
                Log.w("MainTabActivity", "缺少录音权限，暂不启动音频服务");
                return;
            }
            
            // 使用ApplicationContext启动
            Context appContext = getApplicationContext();
            Intent serviceIntent = new Intent(MainTabActivity.this, SoundService.class);
            
            // Android 8.0+ 使用前台服务
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }
            Log.d("MainTabActivity", "音频服务启动成功");
            
        } catch (SecurityException e) {
            Log.e("MainTabActivity", "启动音频服务失败，缺少必要权限: " + e.getMessage());
        } catch (Exception e) {
            Log.e("MainTabActivity", "启动音频服务时发生错误: " + e.getMessage());
        }
    }
    
    /**
     * 处理悬浮窗权限申请
     */
    private void handleFloatingWindowPermissionRequest() {
        // Reacts to a launch intent that carries request_permission true. For permission_type
        // record it asks for the mic grant after 500 ms unless the grant is already held. The
        // extras are removed afterwards, so a later call with the same intent does nothing.
        Intent intent = getIntent();
        
        // 检查Intent中的权限申请标志
        Log.d("MainTabActivity", "检查Intent中的权限申请标志");
        if (intent != null && intent.getBooleanExtra("request_permission", false)) {
            String permissionType = intent.getStringExtra("permission_type");
            Log.d("MainTabActivity", "收到悬浮窗权限申请请求，权限类型: " + permissionType);

            if ("record".equals(permissionType)) {
                // 检查录音权限状态
                boolean hasRecordPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                Log.d("MainTabActivity", "当前录音权限状态: " + (hasRecordPermission ? "已授予" : "未授予"));

                if (!hasRecordPermission) {
                    Log.d("MainTabActivity", "录音权限未授予，开始权限申请流程");

                    // 延迟一点再请求权限
                    new android.os.Handler().postDelayed(() -> {
                        if (!isRequestingPermission) {
                            Log.d("MainTabActivity", "调用requestPermission()方法");
                            requestPermission();
                        } else {
                            Log.d("MainTabActivity", "权限申请正在进行中，跳过重复请求");
                        }
                    }, 500); // 延迟500ms
                } else {
                    Log.d("MainTabActivity", "录音权限已存在，无需申请");
                    // 权限已存在，直接显示成功消息
                    android.widget.Toast.makeText(this, "录音权限已授予，可以在悬浮窗中使用录音功能了", android.widget.Toast.LENGTH_SHORT).show();
                }
            }

            // 清除intent中的权限申请标志
            Log.d("MainTabActivity", "清除Intent中的权限申请标志");
            intent.removeExtra("request_permission");
            intent.removeExtra("permission_type");
        } else {
            Log.d("MainTabActivity", "Intent中没有权限申请请求");
        }
    }

    /**
     * 上传音频文件到OSS
     */
    private void uploadAudioToOSS(File audioFile, String audioType) {
        // audioType selects the follow-up. original saves the URL, opens the backend record and
        // starts moderation. processed saves the URL and links it to that record. Any other value
        // only saves the URL, under the processed keys.
        if (audioFile == null || !audioFile.exists()) {
            Log.w("🌐OSS", "❌ 音频文件不存在，跳过OSS上传");
            return;
        }

        String typeDesc = "original".equals(audioType) ? "原始录音" : "变声处理后";
        Log.i("🌐OSS", "🚀 开始上传" + typeDesc + "音频文件到OSS");
        Log.i("🌐OSS", "📁 文件名: " + audioFile.getName());
        Log.i("🌐OSS", "📏 文件大小: " + (audioFile.length() / 1024) + " KB");
        Log.i("🌐OSS", "🎵 音频类型: " + typeDesc);

        OSSUploadManager.getInstance(this).uploadAudioFile(audioFile, audioType, new OSSUploadManager.UploadCallback() {
            @Override
            public void onSuccess(String uploadedUrl) {
                Log.i("🌐OSS", "✅ " + typeDesc + "音频文件上传成功！");
                Log.i("🌐OSS", "🔗 公网访问URL: " + uploadedUrl);

                // 保存URL到本地记录
                saveAudioUrlToPrefs(uploadedUrl, audioFile.getName(), audioType);
                
                // 根据音频类型处理后续逻辑
                if ("original".equals(audioType)) {
                    // 原始录音：创建音频记录并进行内容审核
                    createAudioRecordInBackend(uploadedUrl);
                    // Record creation and moderation start together, and neither waits for the
                    // other. VoiceModerationManager receives the record id only when
                    // createAudioRecord succeeds.
                    performAudioModerationAndRecognition(audioFile, uploadedUrl);
                } else if ("processed".equals(audioType)) {
                    // 变声后音频：更新已创建的记录
                    updateProcessedAudioInBackend(uploadedUrl);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failed upload never starts moderation, so isAudioModerationPassed stays false
                // for this take and play, send and save remain blocked.
                Log.e("🌐OSS", "❌ " + typeDesc + "音频文件上传失败: " + errorMessage);

                // 在UI线程显示错误提示
                runOnUiThread(() -> {
                    Toast.makeText(MainTabActivity.this,
                        typeDesc + "音频上传失败: " + errorMessage,
                        Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onProgress(int progress) {
                Log.d("🌐OSS", "📊 " + typeDesc + "上传进度: " + progress + "%");
            }
        });
    }

    /**
     * 保存音频URL到本地记录
     */
    private void saveAudioUrlToPrefs(String audioUrl, String fileName, String audioType) {
        // Writes three keys for the type-specific slot and the same three for the shared
        // last-upload slot. The shared slot therefore reflects the most recent upload of either
        // type.
        try {
            String typeDesc = "original".equals(audioType) ? "原始录音" : "变声处理后";
            Log.i("🌐OSS", "💾 保存" + typeDesc + "音频URL到本地记录");
            Log.i("🌐OSS", "🔗 URL: " + audioUrl);
            Log.i("🌐OSS", "📁 文件名: " + fileName);
            Log.i("🌐OSS", "🎵 音频类型: " + typeDesc);

            // 根据音频类型保存到不同的SharedPreferences key
            if ("original".equals(audioType)) {
                // 保存原始录音URL
                SharePreferenceUtils.put(this, "last_original_audio_url", audioUrl);
                SharePreferenceUtils.put(this, "last_original_audio_name", fileName);
                SharePreferenceUtils.put(this, "last_original_upload_time", System.currentTimeMillis());
            } else {
                // 保存变声处理后URL
                SharePreferenceUtils.put(this, "last_processed_audio_url", audioUrl);
                SharePreferenceUtils.put(this, "last_processed_audio_name", fileName);
                SharePreferenceUtils.put(this, "last_processed_upload_time", System.currentTimeMillis());
            }

            // 同时保存到通用的"最后上传"记录
            SharePreferenceUtils.put(this, "last_uploaded_audio_url", audioUrl);
            SharePreferenceUtils.put(this, "last_uploaded_audio_name", fileName);
            SharePreferenceUtils.put(this, "last_upload_time", System.currentTimeMillis());

            Log.i("🌐OSS", "✅ " + typeDesc + "音频URL已保存到本地记录");

        } catch (Exception e) {
            Log.e("🌐OSS", "❌ 保存音频URL失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取上次上传的原始录音URL
     */
    public String getLastOriginalAudioUrl() {
        // Returns null when nothing has been stored. getAudioUploadInfo relies on that null to
        // leave out a section.
        return (String) SharePreferenceUtils.get(this, "last_original_audio_url", null);
    }

    /**
     * 获取上次上传的变声后音频URL
     */
    public String getLastProcessedAudioUrl() {
        return (String) SharePreferenceUtils.get(this, "last_processed_audio_url", null);
    }

    /**
     * 获取音频上传记录信息
     */
    public String getAudioUploadInfo() {
        // Formats up to two sections from preferences. A stored URL with no stored time prints
        // time 0 formatted in the local zone. With neither URL stored, only the placeholder text
        // is returned.
        StringBuilder info = new StringBuilder();

        // 获取原始录音信息
        String originalUrl = getLastOriginalAudioUrl();
        String processedUrl = getLastProcessedAudioUrl();

        if (originalUrl != null) {
            String originalName = (String) SharePreferenceUtils.get(this, "last_original_audio_name", "未知");
            long originalTime = (Long) SharePreferenceUtils.get(this, "last_original_upload_time", 0L);
            info.append("📁 原始录音: ").append(originalName).append("\n");
            info.append("🔗 URL: ").append(originalUrl).append("\n");
            info.append("⏰ 上传时间: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date(originalTime))).append("\n\n");
        }

        if (processedUrl != null) {
            String processedName = (String) SharePreferenceUtils.get(this, "last_processed_audio_name", "未知");
            long processedTime = (Long) SharePreferenceUtils.get(this, "last_processed_upload_time", 0L);
            info.append("🎵 变声后音频: ").append(processedName).append("\n");
            info.append("🔗 URL: ").append(processedUrl).append("\n");
            info.append("⏰ 上传时间: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date(processedTime))).append("\n");
        }

        if (info.length() == 0) {
            info.append("暂无音频上传记录");
        }

        return info.toString();
    }

    /**
     * 重置审核状态
     */
    private void resetModerationState() {
        // Clearing shouldPlayAfterModeration as well keeps a pending play request from the
        // previous take from firing when the new take passes.
        isAudioModerationPassed = false;
        shouldPlayAfterModeration = false;
        Log.d("🛡️ModerationState", "🔄 已重置审核状态：isAudioModerationPassed=false, shouldPlayAfterModeration=false");
    }
    
    /**
     * 执行音频内容审核
     */
    private void performAudioModerationAndRecognition(File audioFile, String audioUrl) {
        Log.i("🛡️MainTabActivity", "🚀 开始对原始录音进行内容审核");
        Log.i("🛡️MainTabActivity", "📁 文件: " + audioFile.getName());
        Log.i("🛡️MainTabActivity", "🔗 URL: " + audioUrl);
        
        // Only a pass changes state. A failure or a service error just shows a toast and leaves
        // isAudioModerationPassed false, so the take stays blocked. After a pass, a main-looper
        // post one second later plays the clip if playMedia had deferred it.
        VoiceModerationManager.getInstance(this).moderateAudio(audioUrl, new VoiceModerationManager.ModerationCallback() {
            @Override
            public void onModerationPassed(String result) {
                Log.i("🛡️MainTabActivity", "✅ 音频审核通过，开始语音识别");
                
                // 标记审核通过状态
                isAudioModerationPassed = true;
                Log.i("🛡️MainTabActivity", "🔓 已标记音频审核通过，允许播放");
                
                // 延迟1秒后检查是否需要播放（如果在此期间用户点击了播放按钮）
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (shouldPlayAfterModeration) {
                        Log.i("🛡️MainTabActivity", "🎵 检测到待播放请求，现在执行播放");
                        shouldPlayAfterModeration = false;
                        playMedia();
                    }
                }, 1000);
            }
            
            @Override
            public void onModerationFailed(String result, String reason) {
                Log.w("🛡️MainTabActivity", "❌ 音频审核不通过: " + reason);
                // 在UI线程显示错误提示
                runOnUiThread(() -> {
                    Toast.makeText(MainTabActivity.this, "音频内容不符合规范", Toast.LENGTH_LONG).show();
                });
            }
            
            @Override
            public void onModerationError(String result, String error) {
                Log.e("🛡️MainTabActivity", "❌ 音频审核出错: " + error);
                // 在UI线程显示错误提示
                runOnUiThread(() -> {
                    Toast.makeText(MainTabActivity.this, "音频审核服务暂时不可用，无法进行文字识别", Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * 在后台创建音频记录
     */
    private void createAudioRecordInBackend(String originalAudioUrl) {
        // Stores the returned id for updateProcessedAudioInBackend and forwards it to
        // VoiceModerationManager. An error leaves the previous id in place.
        if (auditBackendManager != null) {
            auditBackendManager.createAudioRecord(originalAudioUrl, new AudioAuditBackendManager.AudioRecordCallback() {
                @Override
                public void onSuccess(int recordId) {
                    currentAudioRecordId = recordId;
                    Log.i("AudioAuditBackend", "音频记录创建成功，ID: " + recordId);
                    
                    // 将 recordId 传递给 VoiceModerationManager
                    VoiceModerationManager.getInstance(MainTabActivity.this).setCurrentAudioRecordId(recordId);
                }
                
                @Override
                public void onError(String error) {
                    Log.e("AudioAuditBackend", "创建音频记录失败: " + error);
                }
            });
        }
    }
    
    /**
     * 在后台更新变声后音频路径
     */
    private void updateProcessedAudioInBackend(String processedAudioUrl) {
        // Example: with currentAudioRecordId still -1, the update is skipped and only a warning is
        // logged.
        if (auditBackendManager != null && currentAudioRecordId > 0) {
            auditBackendManager.updateProcessedAudio(currentAudioRecordId, processedAudioUrl);
        } else {
            Log.w("AudioAuditBackend", "无法更新变声音频：recordId=" + currentAudioRecordId);
        }
    }
    
    /**
     * 刷新用户VIP状态
     */
    private void refreshUserVipStatus() {
        // Fetches the user by id and replaces MyApplication.mUserData with the response, then
        // applies admin privileges and saves the user locally. login_type, openid and
        // wechat_nickname are copied from the cached object whenever they were non-null there, so
        // a response without them does not erase them.
        if (MyApplication.mUserData == null || MyApplication.mUserData.id <= 0) {
            Log.d("VipStatus", "refreshUserVipStatus: 用户未登录，跳过刷新");
            return;
        }

        Log.d("VipStatus", "refreshUserVipStatus: 开始刷新用户VIP状态, userId=" + MyApplication.mUserData.id);

        // 请求期间退出登录（或换了账号）时，不用这个应答恢复用户
        final int requestedId = MyApplication.mUserData.id;
        EasyHttp.get("/getUserDetail")
                .params("id", requestedId + "")
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("VipStatus", "refreshUserVipStatus 失败: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d("VipStatus", "refreshUserVipStatus 响应: " + response);
                        try {
                            if (response == null || response.isEmpty()) {
                                Log.e("VipStatus", "refreshUserVipStatus: 响应为空");
                                return;
                            }

                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            com.example.zuizhongban.bean.UserDetaiBean userDetail =
                                    gson.fromJson(response, com.example.zuizhongban.bean.UserDetaiBean.class);

                            if (userDetail == null) {
                                Log.e("VipStatus", "refreshUserVipStatus: 解析用户数据失败");
                                return;
                            }
                            if (MyApplication.mUserData == null || MyApplication.mUserData.id != requestedId) {
                                Log.e("VipStatus", "refreshUserVipStatus: 用户已退出或已更换，忽略应答");
                                return;
                            }

                            // 保存之前的字段
                            String savedLoginType = (MyApplication.mUserData != null && MyApplication.mUserData.login_type != null)
                                    ? MyApplication.mUserData.login_type : null;
                            String savedOpenId = (MyApplication.mUserData != null && MyApplication.mUserData.openid != null)
                                    ? MyApplication.mUserData.openid : null;
                            String savedWechatNickname = (MyApplication.mUserData != null && MyApplication.mUserData.wechat_nickname != null)
                                    ? MyApplication.mUserData.wechat_nickname : null;

                            // 恢复保存的字段
                            if (savedLoginType != null) userDetail.login_type = savedLoginType;
                            if (savedOpenId != null) userDetail.openid = savedOpenId;
                            if (savedWechatNickname != null) userDetail.wechat_nickname = savedWechatNickname;

                            // 更新mUserData
                            int oldVipStatus = (MyApplication.mUserData != null) ? MyApplication.mUserData.vip : 0;
                            int newVipStatus = userDetail.vip;
                            Log.d("VipStatus", "VIP状态: 旧=" + oldVipStatus + ", 新=" + newVipStatus);

                            MyApplication.mUserData = userDetail;
                            
                            // 确保管理员身份更新
                            MyApplication.ensureAdminPrivileges();
                            MyApplication.saveUserDataToLocal(MainTabActivity.this);
                            
                            // 检查VIP状态是否有变化，如果有则刷新MainFragment显示
                            if (oldVipStatus != newVipStatus) {
                                // Only a change in vip refreshes MainFragment's trial count, on
                                // the UI thread. Example: old vip 0 and new vip 1 trigger the
                                // refresh, while 1 to 1 does not.
                                Log.d("VipStatus", "VIP状态已变化，刷新MainFragment显示");
                                runOnUiThread(() -> {
                                    if (mFragments != null && !mFragments.isEmpty()) {
                                        Fragment firstFragment = mFragments.get(0);
                                        if (firstFragment instanceof MainFragment) {
                                            MainFragment mainFragment = (MainFragment) firstFragment;
                                            mainFragment.refreshTrialCountDisplay();
                                        }
                                    }
                                });
                            }
                            Log.d("VipStatus", "refreshUserVipStatus 完成: vip=" + userDetail.vip + ", vip_date=" + userDetail.vip_date);
                        } catch (Exception e) {
                            Log.e("VipStatus", "refreshUserVipStatus 解析失败: " + e.getMessage());
                        }
                    }
                });
    }
}
