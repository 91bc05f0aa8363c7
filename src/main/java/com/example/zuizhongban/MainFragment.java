/*
 * Drives the main voice-changer screen. It shows a three-column grid of voice roles fetched from
 * "/getVoiceList" and cached as JSON in SharedPreferences for one hour, plus a hold-to-record
 * button, a save button, a history dialog and a button that opens a floating window. Recording,
 * voice conversion and the floating window are all driven through methods and fields of the
 * hosting MainTabActivity, and this fragment reads and writes that activity's mSelectBean,
 * recordFile and successFile. Recording outcomes arrive as RecordEvent posts over EventBus and
 * switch the save button on or off. Users who are neither VIP nor admin are held to a persisted
 * trial counter, with ad unlocks as the fallback once it reaches three.
 */
package com.example.zuizhongban;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.ad.AdUnlockManager;
import com.example.zuizhongban.ad.UnlockFeature;
import com.example.zuizhongban.adapter.VoiceCardAdapter;
import com.example.zuizhongban.adapter.VoiceHistoryAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.DialogCooldownManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VoiceHistoryManager;
import com.example.zuizhongban.view.AutoScrollTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.GetRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every cast of getActivity() in this class assumes the host is a MainTabActivity. The voice
 * selection and record files live on that activity, not here, so they outlive this fragment's
 * view.
 */
public class MainFragment extends Fragment {
    
    private RecyclerView rv;
    /**
     * A Button used only through its touch listener: pressing starts recording, sliding away marks
     * the take for cancelling, and lifting stops it.
     */
    private Button fl_voice;
    private Button btnHistory; // 历史记录按钮
    private Button btnSave; // 保存按钮
    private TextView tvTrialCount; // 试用次数显示
    private TextView tvRecordStatus; // 录音状态提示
    private VoiceCardAdapter adapter;
    private MediaPlayer mediaPlayer;
    /**
     * In-memory copy of the "voice_trial_count" preference. It is loaded in initView and written
     * back on each increment or reset, so the field and the stored value stay equal.
     */
    private int trialCount = 0; // 试用次数计数器
    private static final int MAX_TRIAL_COUNT = 3; // 最大试用次数

    /**
     * Stays null unless createLoadingView managed to attach its overlay to the root
     * CoordinatorLayout.
     */
    private View loadingView; // 加载提示视图
    /**
     * Becomes true once a non-empty cached list has been shown, or as soon as any network response
     * arrives. onResume uses it to skip reloading, and refreshVoiceList clears it.
     */
    private boolean isVoiceListLoaded = false; // 标记是否已加载，避免重复加载
    /**
     * Set just before a network request starts and cleared in both callbacks. Both load paths
     * check it so two requests never overlap.
     */
    private boolean isLoadingVoiceList = false; // 标记是否正在加载

    /**
     * Assigned in initView. initFloatingWindowButton adds its button to this layout, so initView
     * has to run first.
     */
    private CoordinatorLayout fl_root; // 根布局引用
    /**
     * Built in code rather than inflated. It lives in the lower-left corner of fl_root.
     */
    private TextView tvFloatingWindow; // 浮窗按钮文本视图

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_new, container, false);

        // The order matters: initView assigns fl_root, which initFloatingWindowButton needs as the
        // parent for the floating-window button.
        initView(view);
        initFloatingWindowButton(view);
        
        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // onCreateView runs again whenever the view is recreated, so the isRegistered check
            // stops the fragment being subscribed twice. The matching unregister is in onDestroy,
            // not onDestroyView, so events can still arrive while no view exists.
            EventBus.getDefault().register(this);
        }
        
        return view;
    }

    @Override
    public void onResume() {
        // Runs on first show and on every return to this screen. That is why loading is decided
        // here rather than in onCreateView.
        super.onResume();

        // 更新试用次数显示
        updateTrialCountDisplay();

        // 每次onResume时都检查是否需要重新加载
        if (!isVoiceListLoaded && !isLoadingVoiceList) {
            // There are three cases. Nothing loaded and nothing in flight starts a load. Something
            // loaded but the grid empty (for example after showEmptyState cleared it) loads again.
            // Otherwise the shown data is kept.
            Log.d("MainFragment", "首次加载或需要刷新，开始网络请求");
            loadVoiceListFromNetwork();
        } else if (adapter.getData().isEmpty()) {
            Log.d("MainFragment", "适配器数据为空，显示加载并重新请求");
            // If a request is still in flight, loadVoiceList's own guard turns this call into a
            // no-op.
            loadVoiceListFromNetwork();
        } else {
            Log.d("MainFragment", "数据已存在，跳过加载");
        }
    }

    // 统一的网络加载方法
    private void loadVoiceListFromNetwork() {
        // The no-argument form goes through loadVoiceList, which tries the one-hour cache first.
        // The boolean overload always hits the server.
        loadVoiceList();
    }

    // 刷新方法，供外部调用强制重新加载变声角色列表
    public void refreshVoiceList() {
        // Both flags are cleared so the guards in loadVoiceList and in the network overload cannot
        // short-circuit the forced reload. Because the in-flight flag is cleared too, a forced
        // refresh can run while an earlier request is still pending.
        isVoiceListLoaded = false;
        isLoadingVoiceList = false;
        loadVoiceListFromNetwork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 注销EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            // Pairs with the registration in onCreateView. Without it the bus keeps a reference to
            // the destroyed fragment and keeps delivering RecordEvents to it.
            EventBus.getDefault().unregister(this);
        }
    }

    private void initView(View view) {
        Log.d("MainFragment", "开始初始化视图");

        // Captured once and reused by the grid's item-click listener below. The touch listener
        // instead re-reads getActivity() on every event.
        MainTabActivity activity = (MainTabActivity) getActivity();

        rv = view.findViewById(R.id.rv);
        fl_voice = view.findViewById(R.id.fl_voice);
        btnHistory = view.findViewById(R.id.btn_history); // 初始化历史记录按钮
        btnSave = view.findViewById(R.id.btn_save); // 初始化保存按钮
        fl_root = view.findViewById(R.id.fl_root); // 初始化根布局引用
        tvRecordStatus = view.findViewById(R.id.tv_record_status); // 初始化录音状态提示

        Log.d("MainFragment", "fl_voice: " + (fl_voice != null ? "找到" : "未找到"));
        Log.d("MainFragment", "btnHistory: " + (btnHistory != null ? "找到" : "未找到"));
        Log.d("MainFragment", "btnSave: " + (btnSave != null ? "找到" : "未找到"));

        // 初始化历史记录按钮
        if (btnHistory != null) {
            Log.d("MainFragment", "历史记录按钮初始化成功");
            btnHistory.setVisibility(View.VISIBLE); // 确保按钮可见
            setupHistoryButtonListener(); // 设置点击事件
        } else {
            Log.e("MainFragment", "历史记录按钮初始化失败 - findViewById返回null");
        }

        // 初始化保存按钮
        if (btnSave != null) {
            Log.d("MainFragment", "保存按钮初始化成功");
            btnSave.setVisibility(View.VISIBLE); // 设置为可见，与历史按钮一致
            // The save button starts disabled. Only a RecordEvent of type 3 (recording succeeded)
            // enables it. Types 1 and 4, and a completed save, disable it again.
            btnSave.setEnabled(false); // 初始状态禁用
            btnSave.setAlpha(0.5f); // 禁用时的透明度
            setupSaveButtonListener(); // 设置点击事件
        } else {
            Log.e("MainFragment", "保存按钮初始化失败 - findViewById返回null");
        }

        mediaPlayer = new MediaPlayer();
        
        // 加载试用次数
        trialCount = (int) SharePreferenceUtils.get(getContext(), "voice_trial_count", 0);
        
        // 初始化试用次数显示
        tvTrialCount = view.findViewById(R.id.tv_trial_count);
        // During onCreateView, getView() still returns null, so this call cannot find the reset
        // button. That button's visibility is only settled by later calls such as the one in
        // onResume.
        updateTrialCountDisplay();
        
        // 初始化重置试用次数按钮
        TextView btnResetTrial = view.findViewById(R.id.btn_reset_trial);
        if (btnResetTrial != null) {
            // Tapping the reset text zeroes the counter both in memory and in preferences. See
            // resetTrialCount.
            btnResetTrial.setOnClickListener(v -> {
                resetTrialCount();
            });
        }

        // 初始化警告信息自动滚动：速度与停顿时间（毫秒）
        AutoScrollTextView tvWarning = view.findViewById(R.id.tv_warning);
        if (tvWarning != null) {
            tvWarning.setScrollSpeed(8);      // 滚动速度
            tvWarning.setScrollPause(2000);   // 停顿时间（毫秒）
            tvWarning.requestFocus();
        }

        // 优化RecyclerView设置
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // 为每个item添加间距
                outRect.left = 8;
                // Offsets are in pixels. Each card gets 8 on every side, so two neighbouring cards
                // end up 16 apart and edge cards sit 8 from the list edge.
                outRect.right = 8;
                outRect.top = 8;
                outRect.bottom = 8;
            }
        });

        // Three cards per row. For example, 10 roles fill three full rows and one card on the
        // fourth.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);

        rv.setLayoutManager(layoutManager);

        // 优化RecyclerView性能
        rv.setItemViewCacheSize(20); // 增加视图缓存大小
        rv.setDrawingCacheEnabled(true); // 启用绘制缓存
        rv.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        List<MainBean> mainBeans = new ArrayList<>();
        // The adapter starts with an empty list. Its data is later replaced through setNewData by
        // either the cache path or the network path.
        adapter = new VoiceCardAdapter(R.layout.item_voice_card_new, mainBeans);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Clearing the selection happens before the login and trial checks. A tap that is
                // later refused still leaves no card selected, while activity.mSelectBean keeps
                // its earlier value.
                setAllUnselect();

                // 检查用户登录和VIP状态
                if (MyApplication.mUserData == null) {
                    // 用户未登录
                    showLoginHintWithCooldown();
                    return;
                }

                // 检查VIP状态 - 试用功能，但使用次数有限制
                boolean isVip = MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin;
                // VIP means vip equals 1 or the admin flag is set. checkTrialLimit only checks the
                // limit; it never increments the counter, which is done through the public
                // incrementTrialCount.
                if (!isVip) {
                    // 非VIP用户，检查试用次数
                    if (!checkTrialLimit()) {
                        return; // 试用次数已用完，已显示提示
                    }
                }

                // The position comes straight from the click, so it indexes the same list that
                // setAllUnselect just cleared.
                adapter.getData().get(position).setSelect(true);
                adapter.notifyItemChanged(position);

                // The activity's mSelectBean is the voice used for conversion. onRecordEvent and
                // setDefaultSelectedVoice also read and write it.
                activity.mSelectBean = adapter.getData().get(position);

                // If a recording already exists on disk, picking a new voice re-runs conversion on
                // that take straight away, with no need to record again.
                if (activity.recordFile != null && activity.recordFile.exists()) {
                    activity.requestRecord();
                }
            }
        });
        rv.setAdapter(adapter);

        // 处理录音按钮的触摸事件
        fl_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MainTabActivity currentActivity = (MainTabActivity) getActivity();
                // The listener can still fire while the fragment is detached. Returning false then
                // leaves the touch to the button's own handling.
                if (currentActivity == null) return false;

                // Recording needs RECORD_AUDIO. Without it, every touch, whatever its action, goes
                // to the else branch below.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.d("MainFragment", "=== 录音按钮按下 ===");

                            // 检查用户登录和VIP状态
                            if (MyApplication.mUserData == null) {
                                // 用户未登录，跳转到登录页面
                                Log.d("MainFragment", "用户未登录，跳转登录页面");
                                // A logged-out press shows the rate-limited hint and also opens
                                // the SMS login screen. The event is consumed so recording never
                                // starts.
                                showLoginHintWithCooldown();
                                startActivity(new Intent(getActivity(), SmsLoginActivity.class));
                                return true; // 消费事件，不再执行后续操作
                            }

                            // 检查VIP状态 - 试用功能，但使用次数有限制
                            boolean isVip = MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin;
                            Log.d("MainFragment", "用户状态: vip=" + MyApplication.mUserData.vip + ", isAdmin=" + MyApplication.mUserData.isAdmin + ", isVipOrAdmin=" + isVip);

                            // This is the same trial gate as the grid click. When it refuses,
                            // checkTrialLimit has already consumed an ad unlock or shown the
                            // unlock prompt, so the press only ends here.
                            if (!isVip) {
                                // 非VIP用户，检查试用次数
                                if (!checkTrialLimit()) {
                                    Log.d("MainFragment", "试用次数检查未通过，阻止录音");
                                    return true; // 超过试用次数，已显示提示，阻止录音
                                }
                            }

                            Log.d("MainFragment", "开始录音...");
                            // The old record file is cleared before a new take starts, so later
                            // checks for recordFile only see a file from this take.
                            currentActivity.setRecordFile(null);
                            currentActivity.startRecord();
                            // Shrinks the button to 90% over 150 ms as press feedback. ACTION_UP
                            // animates it back to full size.
                            view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start();

                            // 更新状态提示
                            tvRecordStatus.setText("正在录音...");
                            tvRecordStatus.setTextColor(getResources().getColor(R.color.voice_error));
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // The decision is re-evaluated on every move, so sliding back inside
                            // the allowed area switches from willCancelRecord back to
                            // continueRecord.
                            if (isCancelled(view, motionEvent)) {
                                currentActivity.willCancelRecord();
                            } else {
                                currentActivity.continueRecord();
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            Log.d("MainFragment", "=== 录音按钮松开 ===");

                            currentActivity.isHere = true;
                            // Recording is stopped and then released on every lift, whether or not
                            // the finger was in the cancel zone. Telling a cancelled take from a
                            // kept one is left to the activity.
                            currentActivity.stopRecord();
                            currentActivity.destroyRecord();
                            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();

                            // 恢复状态提示
                            tvRecordStatus.setText("按住录音");
                            tvRecordStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                            break;
                    }
                    // With permission granted, the listener returns false, so the Button's own
                    // touch handling (pressed state and so on) still runs after this code.
                    return false;

                } else {
                    // The activity's flag stops a second permission request from starting while
                    // one is already pending.
                    if (!currentActivity.isRequestingPermission) {
                        currentActivity.requestPermission();
                    }
                }
                // Without permission the touch is consumed, so no click handling runs.
                return true;
            }
        });

        // 动态创建加载提示视图
        createLoadingView(view);

        Log.d("MainFragment", "initView完成，等待onResume加载数据");
    }

    /**
     * 动态创建加载提示视图
     */
    private void createLoadingView(View view) {
        // Builds a full-size white overlay holding a spinner above the text "正在加载变声角色...", hidden
        // with GONE. Any failure while building it is only logged.
        try {
            // 创建加载提示布局
            LinearLayout loadingLayout = new LinearLayout(getContext());
            loadingLayout.setOrientation(LinearLayout.VERTICAL);
            loadingLayout.setGravity(Gravity.CENTER);
            loadingLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

            // 创建加载动画
            ProgressBar progressBar = new ProgressBar(getContext());
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.setMargins(0, 0, 0, 16);
            loadingLayout.addView(progressBar, progressParams);

            // 创建加载文字
            TextView loadingText = new TextView(getContext());
            loadingText.setText("正在加载变声角色...");
            loadingText.setTextSize(16);
            loadingText.setTextColor(getResources().getColor(android.R.color.darker_gray));
            loadingText.setGravity(Gravity.CENTER);
            loadingLayout.addView(loadingText);

            // 设置布局参数 - 覆盖整个父布局
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            loadingLayout.setLayoutParams(layoutParams);

            // 设置初始状态为隐藏
            loadingLayout.setVisibility(View.GONE);

            // 添加到根视图
            if (view instanceof CoordinatorLayout) {
                // Attached only when the inflated root is itself a CoordinatorLayout. The overlay
                // then goes into the fl_root found inside it, and only then is loadingView set.
                CoordinatorLayout coordinatorLayout = view.findViewById(R.id.fl_root);
                coordinatorLayout.addView(loadingLayout);
                this.loadingView = loadingLayout;
                Log.d("MainFragment", "动态创建加载提示视图成功");
            }
        } catch (Exception e) {
            Log.e("MainFragment", "创建加载提示视图失败: " + e.getMessage(), e);
        }
    }

    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        // With no context, for example while detached, the network counts as unavailable and
        // foreground loads show the offline message.
        if (getContext() == null) {
            return false;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivityManager
                            .getNetworkCapabilities(activeNetwork);
                    // Only Wi-Fi, cellular and Ethernet transports count. An active network that
                    // reports none of these three returns false.
                    return capabilities != null && (capabilities
                            .hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "检查网络状态失败: " + e.getMessage());
        }

        return false;
    }

    /**
     * 显示空状态
     */
    private void showEmptyState(String message) {
        if (getActivity() != null) {
            // Errors can be reported from the parse thread started in onSuccess, so the UI work is
            // posted to the main thread here.
            getActivity().runOnUiThread(() -> {
                // 清空适配器数据
                adapter.setNewData(new ArrayList<>());

                // 如果是网络问题，弹窗提示
                if (message.contains("网络") || message.contains("连接") || message.contains("加载失败")) {
                    // The message text picks the UI. Text containing "网络", "连接" or "加载失败" gets a
                    // dialog with a retry button; for example "服务器连接失败，请检查网络连接" matches. Anything
                    // else, such as "暂无变声角色数据", gets a long toast.
                    new AlertDialog.Builder(getContext())
                            .setTitle("加载失败")
                            .setMessage(message + "\n\n可能的解决方案：\n1. 检查网络连接\n2. 重新启动应用\n3. 稍后重试")
                            .setPositiveButton("重试", (dialog, which) -> {
                                Log.d("MainFragment", "用户点击重试，重新加载变声角色列表");
                                // Retry calls the network overload directly, skipping the cache,
                                // and runs as a foreground load so that a fresh failure is shown
                                // again.
                                loadVoiceListFromNetwork(false);
                            })
                            .setNegativeButton("取消", (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setCancelable(true)
                            .show();
                } else {
                    // 其他错误使用Toast
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
                Log.d("MainFragment", "显示空状态: " + message);
            });
        }
    }

    /**
     * 处理浮窗逻辑
     */
    private void handleFloatingWindowLogic(MainTabActivity activity, List<MainBean> voiceList) {
        if (getView() != null) {
            // Posting defers the work until after the current main-thread work. If the view is
            // already gone, the floating window is not updated at all.
            getView().post(() -> {
                try {
                    // 更新浮窗数据
                    activity.updateFloatingWindowData(voiceList);
                    Log.d("FloatingWindow", "调用updateFloatingWindowData，数据量: " + voiceList.size());

                    if (activity.isFloatingWindowShowing()) {
                        Log.d("FloatingWindow", "悬浮窗已显示，数据已更新");
                    } else {
                        Log.d("FloatingWindow", "悬浮窗未显示，数据已保存供后续使用");
                    }
                } catch (Exception e) {
                    Log.e("FloatingWindow", "处理悬浮窗逻辑失败: " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * 从缓存加载变声角色列表
     */
    private void loadCachedVoiceList() {
        try {
            SharedPreferences cacheSP = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);
            String cachedData = cacheSP.getString("cached_voice_list", null);
            long cacheTime = cacheSP.getLong("cache_time", 0);
            long currentTime = System.currentTimeMillis();

            // 缓存有效期：1小时
            long cacheValidTime = 60 * 60 * 1000; // 1小时

            if (cachedData != null && (currentTime - cacheTime) < cacheValidTime) {
                // 缓存有效，使用缓存数据
                Type dataType = new TypeToken<List<MainBean>>() {
                }.getType();
                List<MainBean> cachedVoiceList = new Gson().fromJson(cachedData, dataType);

                if (cachedVoiceList != null && !cachedVoiceList.isEmpty()) {
                    adapter.setNewData(cachedVoiceList);
                    Log.d("MainFragment", "从缓存加载变声角色列表，数量: " + cachedVoiceList.size());
                    return;
                }
            }

            // 缓存无效，显示空状态
            showEmptyState("暂无变声角色");

        } catch (Exception e) {
            Log.e("MainFragment", "加载缓存数据失败: " + e.getMessage());
            showEmptyState("加载失败");
        }
    }

    /**
     * 缓存变声角色列表
     */
    private void cacheVoiceList(Object data) {
        try {
            SharedPreferences cacheSP = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);

            // 将数据转换为JSON字符串
            String jsonData;
            // Accepts either raw JSON text or a List, which is serialized with Gson. Any other
            // type is logged and nothing is stored.
            if (data instanceof String) {
                // 如果传入的是字符串，直接使用
                jsonData = (String) data;
            } else if (data instanceof List) {
                // 如果传入的是List对象，先转换为JSON字符串
                jsonData = new Gson().toJson(data);
            } else {
                Log.e("MainFragment", "不支持的缓存数据类型");
                return;
            }

            long cacheTime = System.currentTimeMillis();

            // The list and its timestamp are written in one editor, so the age check in
            // getCachedVoiceList always reads a time that belongs to the stored list. apply()
            // saves in the background.
            cacheSP.edit()
                    .putString("cached_voice_list", jsonData)
                    .putLong("cache_time", cacheTime)
                    .apply();

            Log.d("MainFragment", "变声角色列表已缓存");

        } catch (Exception e) {
            Log.e("MainFragment", "缓存数据失败: " + e.getMessage());
        }
    }

    /**
     * 获取缓存数据
     */
    private String getCachedVoiceList() {
        try {
            SharedPreferences cacheSP = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);
            String cachedData = cacheSP.getString("cached_voice_list", null);
            long cacheTime = cacheSP.getLong("cache_time", 0);
            long currentTime = System.currentTimeMillis();

            // 缓存有效期：1小时
            long cacheValidTime = 60 * 60 * 1000; // 1小时

            // The cache is valid for 3,600,000 ms. A list stored 59 minutes ago is returned; one
            // stored 61 minutes ago gives null. A missing timestamp reads as 0 and so always
            // counts as expired.
            if (cachedData != null && (currentTime - cacheTime) < cacheValidTime) {
                Log.d("MainFragment", "找到有效缓存数据");
                return cachedData;
            } else if (cachedData != null) {
                Log.d("MainFragment", "缓存数据已过期");
            }

        } catch (Exception e) {
            Log.e("MainFragment", "获取缓存数据失败: " + e.getMessage());
        }

        return null;
    }

    /**
     * 优化的变声角色列表加载方法
     */
    private void loadVoiceList() {
        Log.d("MainFragment", "开始加载变声角色列表");
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) {
            Log.e("MainFragment", "Activity为null，无法加载数据");
            return;
        }

        // 检查是否正在加载中，防止重复请求
        if (isLoadingVoiceList) {
            // A load already in flight wins, and this call is dropped.
            Log.d("MainFragment", "正在加载中，跳过重复请求");
            return;
        }

        // 优先检查缓存数据
        String cachedData = getCachedVoiceList();
        // A valid, non-empty cache is shown first so the grid fills without waiting for the
        // server.
        if (cachedData != null && !cachedData.isEmpty()) {
            Log.d("MainFragment", "找到缓存数据，优先使用缓存");
            try {
                Type dataType = new TypeToken<List<MainBean>>() {
                }.getType();
                List<MainBean> cachedVoiceList = new Gson().fromJson(cachedData, dataType);

                if (cachedVoiceList != null && !cachedVoiceList.isEmpty()) {
                    adapter.setNewData(cachedVoiceList);
                    // The cached list counts as loaded, so the refresh that follows runs as a
                    // background update: if it fails, no error is shown over the cached grid.
                    isVoiceListLoaded = true;
                    Log.d("MainFragment", "缓存数据加载成功，数量: " + cachedVoiceList.size());

                    // 后台更新数据
                    loadVoiceListFromNetwork(true);
                    return;
                }
            } catch (Exception e) {
                // Corrupt cached JSON is only logged, and control falls through to a foreground
                // network load.
                Log.e("MainFragment", "解析缓存数据失败: " + e.getMessage());
            }
        }

        // 无可用缓存时从服务器获取
        loadVoiceListFromNetwork(false);
    }

    /**
     * 从网络加载数据
     */
    private void loadVoiceListFromNetwork(boolean isBackgroundUpdate) {
        // This guard also covers the background refresh from loadVoiceList, so a
        // cached-then-refresh sequence starts at most one request.
        if (isLoadingVoiceList) {
            return;
        }

        // 检查网络连接
        if (!isNetworkAvailable()) {
            Log.e("MainFragment", "网络不可用，无法加载变声角色列表");
            // The offline message appears only for a foreground load with nothing on screen yet.
            // Background refreshes and already-filled grids fail silently.
            if (!isBackgroundUpdate && !isVoiceListLoaded) {
                showEmptyState("网络连接不可用，请检查网络设置");
            }
            return;
        }

        // The flag is set only after the offline check, so an offline attempt leaves no request
        // marked as running.
        isLoadingVoiceList = true;
        Log.d("MainFragment", "开始从网络加载变声角色列表，网络状态: 可用");

        // Timeouts are in milliseconds: 15 s to read, 15 s to write, 10 s to connect.
        // timeStamp(true) asks EasyHttp to add a timestamp to the request.
        GetRequest request = EasyHttp.get("/getVoiceList")
                .timeStamp(true)
                .readTimeOut(15000) // 15秒
                .writeTimeOut(15000) // 15秒
                .connectTimeout(10000); // 10秒

        request.execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                // The flag is cleared first so that the retry button in showEmptyState can start a
                // new request.
                isLoadingVoiceList = false;
                String errorDetail = "错误代码: " + e.getCode() + ", 错误信息: " + e.getMessage() + ", 错误类型: "
                        + e.getClass().getSimpleName();
                Log.e("MainFragment", "获取变声角色列表失败: " + errorDetail);

                // 根据错误类型提供更具体的错误信息
                String errorMsg = "网络加载失败，请稍后重试";
                // The error text is searched in a fixed order and the first match wins. A message
                // containing both "超时" and "DNS" is reported as a timeout. Anything unmatched
                // keeps the generic "网络加载失败" text.
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("连接失败") || e.getMessage().contains("ConnectException")) {
                        errorMsg = "服务器连接失败，请检查网络连接";
                        Log.e("MainFragment", "服务器连接失败，可能的原因：1.网络不稳定 2.服务器无响应 3.防火墙阻止");
                    } else if (e.getMessage().contains("超时") || e.getMessage().contains("timeout")) {
                        errorMsg = "网络请求超时，请稍后重试";
                        Log.e("MainFragment", "网络请求超时，服务器响应缓慢");
                    } else if (e.getMessage().contains("DNS") || e.getMessage().contains("UnknownHost")) {
                        errorMsg = "域名解析失败，请检查网络设置";
                        Log.e("MainFragment", "DNS解析失败，无法找到服务器地址");
                    }
                }

                // 如果是后台更新失败或已有数据，不显示错误
                if (!isBackgroundUpdate && !isVoiceListLoaded) {
                    // Besides the retry dialog from showEmptyState, a short toast with the same
                    // text is shown.
                    showEmptyState(errorMsg);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                } else if (isBackgroundUpdate) {
                    Log.d("MainFragment", "后台更新失败，继续使用缓存数据");
                }
            }

            @Override
            public void onSuccess(String jsonData) {
                // Both flags change before parsing, so a response that parses empty or fails to
                // parse still counts as loaded. onResume then reloads only if the grid is empty.
                isLoadingVoiceList = false;
                isVoiceListLoaded = true;
                Log.d("MainFragment", "获取变声角色列表成功，响应长度: " + jsonData.length());

                // 在后台线程解析JSON
                new Thread(() -> {
                    // Gson parsing runs on a new plain thread. Each UI change goes back through
                    // runOnUiThread, and any of them is skipped if the fragment has lost its
                    // activity by then.
                    try {
                        Type dataType = new TypeToken<List<MainBean>>() {
                        }.getType();
                        List<MainBean> voiceList = new Gson().fromJson(jsonData, dataType);

                        // Only a non-empty list is cached. An empty response leaves any earlier
                        // cache and its timestamp in place.
                        if (voiceList != null && !voiceList.isEmpty()) {
                            Log.d("MainFragment", "解析到变声角色数量: " + voiceList.size());

                            // 缓存数据
                            cacheVoiceList(voiceList);

                            // 在主线程更新UI
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        Log.d("MainFragment", "开始更新适配器，当前数据大小: " + voiceList.size());
                                        // setDefaultSelectedVoice runs after setNewData and
                                        // changes the same bean objects the adapter now holds, so
                                        // the redraw that follows shows the default selection.
                                        adapter.setNewData(voiceList);

                                        // 设置默认选中的变声角色（韵儿）
                                        setDefaultSelectedVoice(voiceList);

                                        adapter.notifyDataSetChanged();
                                        Log.d("MainFragment", "适配器更新完成，当前适配器数据大小: " + adapter.getData().size());

                                        // 检查adapter是否正常
                                        if (rv != null) {
                                            Log.d("MainFragment", "RecyclerView状态 - 可见性: " + rv.getVisibility() +
                                                    ", 子项数量: " + rv.getChildCount());
                                        }

                                        Log.d("MainFragment", "变声角色列表更新完成");

                                        // 处理悬浮窗逻辑
                                        handleFloatingWindowLogic((MainTabActivity) getActivity(), voiceList);
                                    } catch (Exception e) {
                                        Log.e("MainFragment", "更新适配器时出错: " + e.getMessage(), e);
                                    }
                                });
                            }
                        } else {
                            Log.e("MainFragment", "解析到的变声角色列表为空");
                            // An empty result is reported only for foreground loads. A background
                            // refresh keeps the cached grid as it is.
                            if (getActivity() != null && !isBackgroundUpdate) {
                                getActivity().runOnUiThread(() -> {
                                    showEmptyState("暂无变声角色数据");
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MainFragment", "解析变声角色列表JSON失败: " + e.getMessage(), e);
                        // A parse failure on a foreground load shows both the empty state (as a
                        // toast, since its text matches none of the dialog keywords) and a second
                        // short toast.
                        if (getActivity() != null && !isBackgroundUpdate) {
                            getActivity().runOnUiThread(() -> {
                                showEmptyState("数据解析失败，请稍后重试");
                                Toast.makeText(getContext(), "数据解析失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * 判断是否取消录音（手指上滑超出按钮区域）
     */
    private boolean isCancelled(View view, MotionEvent event) {
        // Screen coordinates are used because getRawX and getRawY are also screen-based. For a
        // button at x 100 to 300 and top y 1000, a touch at (200, 950) cancels because 950 < 960,
        // and one at (200, 970) does not.
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        // 如果手指移动到按钮上方，或者超出按钮的左右范围，则取消录音
        return event.getRawX() < x || event.getRawX() > x + view.getWidth() || event.getRawY() < y - 40;
    }

    /**
     * 取消所有变声角色的选中状态
     */
    private void setAllUnselect() {
        // With no data the method returns early. Otherwise the flags are cleared on the adapter's
        // own beans and the same list is handed back to setNewData so every card redraws.
        List<MainBean> data = adapter.getData();
        if (data.isEmpty()) {
            return;
        }

        // 批量更新，减少UI刷新次数
        for (MainBean bean : data) {
            bean.setSelect(false);
        }

        // 一次性更新所有item
        adapter.setNewData(data);
    }

    /**
     * 处理录音事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RecordEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN. Events that arrive while the
        // fragment is detached are ignored.
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) return;

        switch (event.getType()) {
            // Type 1: a recording has started, so the previous take can no longer be saved.
            case 1:
                // 录音开始，禁用保存按钮
                Log.d("MainFragment", "收到录音开始事件，禁用保存按钮");
                if (btnSave != null) {
                    btnSave.setEnabled(false);
                    btnSave.setAlpha(0.5f);
                }
                break;

            // Type 3: recording succeeded. The save button is enabled, and if a voice is selected
            // and the file exists, conversion starts without another tap.
            case 3:
                // 录音成功，启用保存按钮
                Log.d("MainFragment", "收到录音成功事件，启用保存按钮");
                if (btnSave != null) {
                    btnSave.setEnabled(true);
                    btnSave.setAlpha(1.0f);
                }

                // 录音成功，检查并触发变声
                Log.d("MainFragment", "录音成功，检查变声条件: mSelectBean=" + (activity.mSelectBean != null ? activity.mSelectBean.getNick() : "null") + ", recordFile=" + (
                                activity.recordFile != null ? activity.recordFile.getAbsolutePath() : "null"));

                if (activity.mSelectBean != null && activity.recordFile != null && activity.recordFile.exists()) {
                    Log.d("MainFragment", "条件满足，自动触发变声");
                    activity.requestRecord();
                }
                break;

            // Type 4: recording failed, so there is nothing to save. Any other type only reaches
            // the log below.
            case 4:
                // 录音失败，禁用保存按钮
                Log.d("MainFragment", "收到录音失败事件，禁用保存按钮");
                if (btnSave != null) {
                    btnSave.setEnabled(false);
                    btnSave.setAlpha(0.5f);
                }
                break;
        }

        Log.d("MainFragment", "收到RecordEvent: " + event.getType());
    }

    /**
     * 处理悬浮窗权限返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("FloatingWindow", "收到onActivityResult回调: requestCode=" + requestCode
                + ", resultCode=" + resultCode);

        // 666 is the request code used when the floating button opens the overlay-permission
        // settings page.
        if (requestCode == 666) {
            // The permission is checked again instead of relying on the result code. Coming back
            // from that settings page does not report the user's choice through the result code.
            if (Settings.canDrawOverlays(getActivity())) {
                Log.d("FloatingWindow", "权限已授予，检查登录状态");
                // 检查用户是否已登录
                if (MyApplication.mUserData == null) {
                    // Login is checked again because the user may have been logged out while the
                    // settings page was open.
                    Log.d("FloatingWindow", "用户未登录，不显示悬浮窗");
                    showLoginHintWithCooldown();
                    startActivity(new Intent(getContext(), SmsLoginActivity.class));
                    return;
                }

                // 显示Activity方式的悬浮窗
                MainTabActivity activity = (MainTabActivity) getActivity();
                if (activity != null) {
                    // Guards against a second window when one is already showing. Unlike the
                    // button tap, this path does not reset the existing window.
                    if (activity.isFloatingWindowShowing()) {
                        Log.d("FloatingWindow", "悬浮窗已存在，不重复创建");
                        Toast.makeText(getContext(), "悬浮窗已经显示", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d("FloatingWindow", "从权限回调中调用showFloatingWindow()");
                        activity.showFloatingWindow();
                    }
                } else {
                    Log.e("FloatingWindow", "onActivityResult中getActivity()返回null");
                }
            } else {
                Log.d("FloatingWindow", "权限未授予");
                showFloatingPermissionHintWithCooldown();
            }
        }
    }

    /**
     * 初始化悬浮窗按钮
     */
    private void initFloatingWindowButton(View view) {
        Log.d("FloatingWindow", "初始化浮窗按钮");

        // 创建浮窗按钮
        tvFloatingWindow = new TextView(getContext());
        // Built in code with the flow_circle background, in white 14sp text with padding.
        tvFloatingWindow.setText("浮窗");
        tvFloatingWindow.setTextColor(getResources().getColor(android.R.color.white));
        tvFloatingWindow.setTextSize(14);
        tvFloatingWindow.setGravity(Gravity.CENTER);
        tvFloatingWindow.setPadding(20, 10, 20, 10);
        tvFloatingWindow.setBackgroundResource(R.drawable.flow_circle);

        // 设置布局参数 - 左下角位置
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed 50 px from the left and bottom edges of the CoordinatorLayout.
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        layoutParams.bottomMargin = 50; // 距离底部50像素
        layoutParams.leftMargin = 50; // 距离左边50像素
        // A high elevation draws the button above the grid and the loading overlay that share
        // fl_root.
        tvFloatingWindow.setElevation(1000);

        // 添加到根布局
        try {
            // fl_root has to be set by initView before this call. If it is null, the exception is
            // caught and the button is never shown, though its listeners are still set below.
            fl_root.addView(tvFloatingWindow, layoutParams);
            Log.d("FloatingWindow", "浮窗按钮添加成功");
        } catch (Exception e) {
            Log.e("FloatingWindow", "添加浮窗按钮失败: " + e.getMessage(), e);
        }

        // 设置点击事件
        tvFloatingWindow.setOnClickListener(v -> {
            // Checks run in this order: login, then host activity, then an already-showing window
            // (which is reset instead of reopened), and only then the overlay permission.
            Log.d("FloatingWindow", "浮窗按钮被点击");

            // 检查用户登录状态
            if (MyApplication.mUserData == null) {
                Log.d("FloatingWindow", "用户未登录，提示先登录");
                showLoginHintWithCooldown();
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
                return;
            }

            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity == null) {
                Log.e("FloatingWindow", "Activity为null");
                return;
            }

            // 检查是否已存在悬浮窗
            if (activity.isFloatingWindowShowing()) {
                Log.d("FloatingWindow", "悬浮窗已存在，尝试重置");
                Toast.makeText(getContext(), "悬浮窗已存在，正在重置...", Toast.LENGTH_SHORT).show();
                activity.resetFloatingWindow();
                return;
            }

            Log.d("FloatingWindow-Debug", "=== 浮窗按钮被点击 ===");
            Log.d("FloatingWindow-Debug", "开始检查悬浮窗权限");
            // Without overlay permission the system settings page for this package is opened. The
            // result is handled in onActivityResult under request code 666.
            if (!Settings.canDrawOverlays(getActivity())) {
                Log.d("FloatingWindow-Debug", "❌ 没有悬浮窗权限");
                Log.d("FloatingWindow-Debug", "⚠️ 即将跳转到权限授权页面（requestCode=666）");
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(intent, 666);
                    // The hint appears while the settings page opens, and again on return if
                    // permission is still missing. The cooldown keeps this from turning into
                    // repeated toasts.
                    showFloatingPermissionHintWithCooldown();
                    Log.d("FloatingWindow-Debug", "✅ 已启动权限授权页面");
                } catch (Exception e) {
                    Log.e("FloatingWindow-Debug", "❌ 跳转到权限页面失败", e);
                    Toast.makeText(getContext(), "跳转到权限页面失败: " + e.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Log.d("FloatingWindow-Debug", "✅ 已有悬浮窗权限");
                Log.d("FloatingWindow-Debug", "⚠️ 即将调用 showFloatingWindow() - 这会创建Activity方式的悬浮窗（可拖动）");
                activity.showFloatingWindow();
            }
        });

        // 长按重置悬浮窗
        tvFloatingWindow.setOnLongClickListener(v -> {
            // A long press always resets the window, with no login or permission checks. Returning
            // true keeps the long press from also counting as a click.
            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity != null) {
                Toast.makeText(getContext(), "长按重置悬浮窗", Toast.LENGTH_SHORT).show();
                activity.resetFloatingWindow();
            }
            return true;
        });

        Log.d("FloatingWindow", "浮窗按钮初始化完成");
    }

    /**
     * 保存录音文件到应用内部存储并加入历史记录
     */
    private void saveRecordingToInternalStorage(MainTabActivity activity) {
        Log.i("💾MainFragment", "📦📦📦 开始执行保存录音文件 📦📦📦");

        try {
            // 1. 获取源录音文件
            Log.d("💾MainFragment", "📁 获取源录音文件");
            // The converted file is saved, not the raw recording: successFile is the activity's
            // converted output.
            File sourceFile = activity.successFile;
            if (sourceFile == null || !sourceFile.exists()) {
                Log.e("💾MainFragment", "❌ 源录音文件不存在");
                Log.e("💾MainFragment", "   sourceFile: " + (sourceFile != null ? sourceFile.getAbsolutePath() : "null"));
                Toast.makeText(getContext(), "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }

            // 2. 生成文件名
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault());
            // The name follows the pattern "变声录音_" plus the date as yyyyMMdd, an underscore, the
            // time as HHmmss and ".aac". The time resolves only to the second.
            String timestamp = dateFormat.format(new Date());
            String fileName = "变声录音_" + timestamp + ".aac";

            // 3. 保存到应用内部存储目录（不需要存储权限）
            File savedDir = new File(getContext().getFilesDir(), "saved_recordings");
            // The app's private files directory needs no storage permission. The subfolder is
            // created on first use.
            if (!savedDir.exists()) {
                savedDir.mkdirs();
            }

            File destFile = new File(savedDir, fileName);

            // 4. 复制文件
            try {
                FileInputStream fis = new FileInputStream(sourceFile);
                FileOutputStream fos = new FileOutputStream(destFile);

                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read reports no more bytes.
                while ((length = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }

                fis.close();
                fos.close();

                Log.i("💾MainFragment", "✅ 文件保存成功到内部存储: " + destFile.getAbsolutePath());
                Toast.makeText(getContext(), "录音保存成功", Toast.LENGTH_SHORT).show();

                // 添加到历史记录
                VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());
                // Only after a successful copy does the history entry go in, pointing at the new
                // copy. Deleting the source later does not affect the saved file.
                VoiceHistoryBean historyItem = new VoiceHistoryBean(
                        fileName,
                        destFile.getAbsolutePath(),
                        "变声录音",
                        System.currentTimeMillis());
                historyManager.addHistory(historyItem);

            } catch (IOException e) {
                Log.e("💾MainFragment", "❌ 保存失败: " + e.getMessage());
                Toast.makeText(getContext(), "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.e("💾MainFragment", "💥 保存过程异常: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), "保存过程出现异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检查更新
     */
    private void checkForUpdates() {
        try {
            SharedPreferences cacheSP = getContext().getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE);
            long cacheTime = cacheSP.getLong("cache_time", 0);
            long currentTime = System.currentTimeMillis();

            // 如果缓存超过30分钟，进行后台更新
            long updateInterval = 30 * 60 * 1000; // 30分钟

            if ((currentTime - cacheTime) > updateInterval) {
                Log.d("MainFragment", "缓存较旧，进行后台更新");

                GetRequest request = EasyHttp.get("/getVoiceList")
                        .timeStamp(true);

                request.execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.d("MainFragment", "后台更新失败: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess(String jsonData) {
                        try {
                            Type dataType = new TypeToken<List<MainBean>>() {
                            }.getType();
                            List<MainBean> voiceList = new Gson().fromJson(jsonData, dataType);

                            if (voiceList != null && !voiceList.isEmpty()) {
                                cacheVoiceList(jsonData);
                                adapter.setNewData(voiceList);
                                Log.d("MainFragment", "后台更新成功，数量: " + voiceList.size());
                            }
                        } catch (Exception e) {
                            Log.e("MainFragment", "后台更新解析失败: " + e.getMessage());
                        }
                    }
                });
            }

        } catch (Exception e) {
            Log.e("MainFragment", "检查更新失败: " + e.getMessage());
        }
    }

    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1001 is the storage-permission request code. When it is granted, the save is tried again
        // with the current activity.
        if (requestCode == 1001) { // 存储权限请求码
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，重新尝试保存
                MainTabActivity activity = (MainTabActivity) getActivity();
                if (activity != null) {
                    saveRecordingToInternalStorage(activity);
                }
            } else {
                Toast.makeText(getContext(), "需要存储权限才能保存录音文件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置历史记录按钮点击事件
     */
    private void setupHistoryButtonListener() {
        Log.d("MainFragment", "设置历史记录按钮点击事件");
        if (btnHistory != null) {
            Log.d("MainFragment", "历史记录按钮不为空，设置点击监听器");
            // Every tap builds a fresh history dialog, which reads the list from
            // VoiceHistoryManager again.
            btnHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MainFragment", "历史记录按钮被点击");
                    showHistoryDialog();
                }
            });
        } else {
            Log.e("MainFragment", "历史记录按钮为空，无法设置点击监听器");
        }
    }

    /**
     * 设置保存按钮点击事件
     */
    private void setupSaveButtonListener() {
        Log.d("MainFragment", "设置保存按钮点击事件");
        if (btnSave != null) {
            Log.d("MainFragment", "保存按钮不为空，设置点击监听器");
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MainFragment", "保存按钮被点击");
                    saveCurrentRecording();
                }
            });
        } else {
            Log.e("MainFragment", "保存按钮为空，无法设置点击监听器");
        }
    }

    /**
     * 保存当前录音
     */
    private void saveCurrentRecording() {
        // Checks run from cheapest to most specific: host activity, button state, file on disk,
        // then the audio moderation result. Any failure stops the save with a toast or a log line.
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) {
            Log.e("MainFragment", "Activity为null，无法保存录音");
            Toast.makeText(getContext(), "保存失败：Activity不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查录音状态
        if (btnSave != null && !btnSave.isEnabled()) {
            // The save button's enabled state doubles as the "a successful take is waiting" flag
            // that the RecordEvent types set.
            Toast.makeText(getContext(), "请先录音后再保存", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查录音文件是否存在
        if (activity.successFile == null || !activity.successFile.exists()) {
            // The file might have been removed after the success event, so its existence is
            // checked again here.
            Log.w("MainFragment", "没有可保存的录音文件");
            Toast.makeText(getContext(), "请先录音后再保存", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查音频审核结果
        if (!AudioModerationChecker.checkModerationStatus(activity.isAudioModerationPassed, getContext())) {
            // The moderation check receives the activity's moderation result and a context. When
            // it returns false, this method only logs.
            Log.w("MainFragment", "音频未通过审核，无法保存");
            return;
        }

        Log.d("MainFragment", "开始保存录音文件: " + activity.successFile.getAbsolutePath());
        // The button is disabled right after saving, whether or not the copy succeeded. Saving
        // again needs another successful recording.
        saveRecordingToInternalStorage(activity);
        
        // 保存完成后禁用保存按钮
        if (btnSave != null) {
            btnSave.setEnabled(false);
            btnSave.setAlpha(0.5f);
        }
        
        Log.d("MainFragment", "保存操作完成");
    }

    /**
     * 显示历史记录弹窗
     */
    private void showHistoryDialog() {
        Log.d("MainFragment", "显示历史记录弹窗");

        try {
            // 创建对话框
            Dialog dialog = new Dialog(getContext(), R.style.CustomDialogStyle);
            // The view is inflated without a parent. The dialog window is then sized to full width
            // and its content height, centred.
            View dialogView = LayoutInflater.from(getContext())
                    .inflate(R.layout.dialog_voice_history, null);

            dialog.setContentView(dialogView);

            // 设置对话框大小和位置
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
            }

            // 初始化视图
            RecyclerView rvHistory = dialogView.findViewById(R.id.rv_history);
            LinearLayout llEmpty = dialogView.findViewById(R.id.ll_empty);
            LinearLayout llLoading = dialogView.findViewById(R.id.ll_loading);
            TextView tvHistoryCount = dialogView.findViewById(R.id.tv_history_count);
            TextView tvClearAll = dialogView.findViewById(R.id.tv_clear_all);
            ImageView ivClose = dialogView.findViewById(R.id.iv_close);

            // 初始化数据管理器
            VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());

            // 设置RecyclerView
            rvHistory.setLayoutManager(new LinearLayoutManager(getContext()));
            // The list is read once when the dialog opens. Later changes reload it from the
            // manager.
            List<VoiceHistoryBean> historyList = historyManager.getHistoryList();

            // 创建适配器
            VoiceHistoryAdapter adapter = new VoiceHistoryAdapter(getContext(), historyList);
            // This local adapter shadows the voice-grid adapter field. Inside this dialog,
            // "adapter" always means the history list adapter.
            rvHistory.setAdapter(adapter);

            // 设置适配器回调
            adapter.setOnItemActionListener(new VoiceHistoryAdapter.OnItemActionListener() {
                @Override
                public void onPlayClick(VoiceHistoryBean history, int position) {
                    Log.d("MainFragment", "播放历史记录: " + history.getDisplayName());
                }

                @Override
                public void onDeleteClick(VoiceHistoryBean history, int position) {
                    Log.d("MainFragment", "删除历史记录: " + history.getDisplayName());
                    showDeleteConfirmDialog(history, position, adapter, historyManager, tvHistoryCount,
                            llEmpty);
                }

                @Override
                public void onItemClick(VoiceHistoryBean history, int position) {
                    Log.d("MainFragment", "点击历史记录: " + history.getDisplayName());
                }

                @Override
                public void onRecognizeTextClick(VoiceHistoryBean history, int position) {
                    Log.d("MainFragment", "语音识别完成: " + history.getDisplayName() + ", 识别文字: " + history.getRecognizedText());
                    // 保存识别结果到历史记录
                    try {
                        // The adapter has already put the recognized text on the bean.
                        // updateHistory persists it and returns false when no stored entry
                        // matches.
                        if (historyManager.updateHistory(history)) {
                            Log.d("MainFragment", "语音识别结果已保存");
                        } else {
                            Log.w("MainFragment", "未找到要更新的历史记录");
                        }
                    } catch (Exception e) {
                        Log.e("MainFragment", "保存语音识别结果失败", e);
                    }
                }

                @Override
                public void onSendToWechatClick(VoiceHistoryBean history, int position) {
                    Log.d("MainFragment", "发送到微信: " + history.getDisplayName());
                    sendToWechat(history);
                }

                @Override
                public void onSendToQQClick(VoiceHistoryBean history, int position) {
                    Log.d("MainFragment", "发送到QQ: " + history.getDisplayName());
                    sendToQQ(history);
                }

                @Override
                public void onRenameClick(VoiceHistoryBean history, int position) {
                    Log.d("MainFragment", "保存重命名: " + history.getDisplayName());

                    // The new name is already on the bean when this callback fires. After
                    // persisting, the list is reloaded from the manager so the dialog shows the
                    // stored state.
                    try {
                        // 更新历史记录
                        if (historyManager.updateHistory(history)) {
                            // 重新获取更新后的列表
                            List<VoiceHistoryBean> updatedList = historyManager.getHistoryList();
                            adapter.updateData(updatedList);

                            Toast.makeText(getContext(), "重命名成功", Toast.LENGTH_SHORT).show();
                            Log.d("MainFragment", "重命名成功: " + history.getDisplayName());
                        } else {
                            Toast.makeText(getContext(), "重命名失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("MainFragment", "重命名失败", e);
                        Toast.makeText(getContext(), "重命名失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // 更新UI状态
            updateHistoryUI(historyList, llEmpty, tvHistoryCount);

            // 关闭按钮
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback is stopped before dismissing. The dismiss listener then releases
                    // the adapter, so closing the dialog any other way still releases it.
                    adapter.stopPlaying();
                    dialog.dismiss();
                }
            });

            // 清空所有按钮
            tvClearAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing asks for confirmation first. The empty view and the count update
                    // only after the user confirms.
                    showClearAllConfirmDialog(historyManager, adapter, tvHistoryCount, llEmpty);
                }
            });

            // 设置对话框监听
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    adapter.release();
                }
            });

            dialog.show();

        } catch (Exception e) {
            Log.e("MainFragment", "显示历史记录弹窗失败", e);
            Toast.makeText(getContext(), "显示历史记录失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新历史记录UI状态
     */
    private void updateHistoryUI(List<VoiceHistoryBean> historyList, LinearLayout llEmpty,
            TextView tvHistoryCount) {
        // Shows "共N条记录" with the list size, for example 3 entries give "共3条记录". An empty list also
        // reveals the empty-state view.
        if (historyList.isEmpty()) {
            llEmpty.setVisibility(View.VISIBLE);
            tvHistoryCount.setText("共0条记录");
        } else {
            llEmpty.setVisibility(View.GONE);
            tvHistoryCount.setText("共" + historyList.size() + "条记录");
        }
    }

    /**
     * 显示删除确认弹窗
     */
    private void showDeleteConfirmDialog(VoiceHistoryBean history, int position,
            VoiceHistoryAdapter adapter, VoiceHistoryManager historyManager,
            TextView tvHistoryCount, LinearLayout llEmpty) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("确认删除")
                .setMessage("是否删除录音：" + history.getDisplayName() + "？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The entry is deleted by its id rather than by position. The dialog
                            // list is then rebuilt from storage, so the shown positions cannot
                            // drift from what is stored.
                            Log.d("MainFragment",
                                    "开始删除历史记录: " + history.getDisplayName() + ", position: " + position);

                            // 删除历史记录
                            if (historyManager.deleteHistory(history.getId())) {
                                Log.d("MainFragment", "数据删除成功");

                                // 重新获取更新后的列表
                                List<VoiceHistoryBean> updatedList = historyManager.getHistoryList();
                                adapter.updateData(updatedList);
                                updateHistoryUI(updatedList, llEmpty, tvHistoryCount);

                                Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                Log.d("MainFragment", "历史记录删除完成，剩余: " + updatedList.size() + " 条");
                            } else {
                                Log.e("MainFragment", "数据删除失败");
                                Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("MainFragment", "删除历史记录时发生异常: " + e.getMessage(), e);
                            Toast.makeText(getContext(), "删除失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示清空确认弹窗
     */
    private void showClearAllConfirmDialog(VoiceHistoryManager historyManager,
            VoiceHistoryAdapter adapter, TextView tvHistoryCount,
            LinearLayout llEmpty) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("确认清空")
                .setMessage("是否清空所有历史记录？此操作不可恢复。")
                .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storage is cleared first. The adapter and counters then get fresh empty
                        // lists instead of a reload.
                        historyManager.clearAllHistory();
                        adapter.updateData(new ArrayList<>());
                        updateHistoryUI(new ArrayList<>(), llEmpty, tvHistoryCount);
                        Toast.makeText(getContext(), "已清空所有记录", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示重命名弹窗
     */
    private void showRenameDialog(VoiceHistoryBean history, int position,
            VoiceHistoryAdapter adapter, VoiceHistoryManager historyManager) {
        EditText editText = new EditText(getContext());
        editText.setText(history.getDisplayName());
        editText.setSelectAllOnFocus(true);
        editText.setSingleLine(true);
        editText.setPadding(50, 30, 50, 30);

        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("重命名")
                .setMessage("请输入新的名称")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();

                        if (newName.isEmpty()) {
                            Toast.makeText(getContext(), "名称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // 更新显示名称
                            history.setDisplayName(newName);

                            // 更新历史记录
                            if (historyManager.updateHistory(history)) {
                                // 重新获取更新后的列表
                                List<VoiceHistoryBean> updatedList = historyManager.getHistoryList();
                                adapter.updateData(updatedList);

                                Toast.makeText(getContext(), "重命名成功", Toast.LENGTH_SHORT).show();
                                Log.d("MainFragment", "重命名成功: " + newName);
                            } else {
                                Toast.makeText(getContext(), "重命名失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("MainFragment", "重命名失败", e);
                            Toast.makeText(getContext(), "重命名失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();

        // 自动聚焦并显示键盘
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }

    /**
     * 保存录音文件到历史记录
     */
    private void saveToHistory(String filePath, String fileName, MainTabActivity activity) {
        try {
            Log.i("💾MainFragment", "📁 开始保存历史记录");
            Log.i("💾MainFragment", "📄 文件名: " + fileName);
            Log.i("💾MainFragment", "📍 文件路径: " + filePath);
            
            File file = new File(filePath);
            if (!file.exists()) {
                Log.e("💾MainFragment", "❌ 文件不存在: " + filePath);
                return;
            }

            Log.d("💾MainFragment", "📏 文件大小: " + file.length() + " bytes");

            // 获取变声类型
            String voiceType = "原音"; // 默认值
            try {
                // 尝试从MainTabActivity获取当前变声类型
                if (activity != null && activity.mSelectBean != null) {
                    voiceType = activity.mSelectBean.getName();
                } else {
                    // 如果无法获取，尝试从SharedPreferences获取
                    if (getContext() != null) {
                        SharedPreferences voicePrefs = getContext().getSharedPreferences("voice_settings", Context.MODE_PRIVATE);
                        voiceType = voicePrefs.getString("current_voice_type", "原音");
                    }
                }
                Log.d("💾MainFragment", "🎭 变声类型: " + voiceType);
            } catch (Exception e) {
                Log.e("💾MainFragment", "❌ 获取变声类型失败: " + e.getMessage());
            }

            // 创建历史记录项
            VoiceHistoryBean historyItem = new VoiceHistoryBean(
                    fileName,
                    filePath,
                    voiceType,
                    System.currentTimeMillis());

            // 设置文件大小
            historyItem.setFileSize(file.length());

            // 时长不获取，固定为0
            historyItem.setDuration(0);

            // 保存到历史记录
            VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());
            historyManager.addHistory(historyItem);

            Log.i("💾MainFragment", "✅ 历史记录保存成功");
            Log.i("💾MainFragment", "📊 保存信息汇总:");
            Log.i("💾MainFragment", "   📄 文件: " + fileName);
            Log.i("💾MainFragment", "   🎭 类型: " + voiceType);
            Log.i("💾MainFragment", "   📏 大小: " + historyItem.getFormattedFileSize());

        } catch (Exception e) {
            Log.e("💾MainFragment", "❌ 保存历史记录失败: " + e.getMessage(), e);
        }
    }

    /**
     * 设置默认选中的变声角色（韵儿）
     */
    private void setDefaultSelectedVoice(List<MainBean> voiceList) {
        // With a null or empty list, or no host activity, nothing is selected and mSelectBean
        // keeps its previous value.
        if (voiceList == null || voiceList.isEmpty()) {
            return;
        }

        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) {
            return;
        }

        // 首先检查是否有已选中的角色
        MainBean selectedBean = null;
        // A bean that already arrives selected wins and keeps its flag. Only mSelectBean is
        // updated.
        for (MainBean bean : voiceList) {
            if (bean.isSelect()) {
                selectedBean = bean;
                break;
            }
        }

        // 如果没有已选中的角色，查找韵儿作为默认选中
        if (selectedBean == null) {
            for (MainBean bean : voiceList) {
                // Otherwise the default is the bean whose nick is "adxj" and whose name is "韵儿".
                // Both must match, so a role with that name under another nick is passed over.
                if ("adxj".equals(bean.getNick()) && "韵儿".equals(bean.getName())) {
                    selectedBean = bean;
                    break;
                }
            }

            // 如果没找到韵儿，使用第一个
            if (selectedBean == null) {
                // If no role matches, the first list entry becomes the default. For a list of [A,
                // B, C] with no flags set, A is selected.
                selectedBean = voiceList.get(0);
            }

            // 设置为选中状态
            selectedBean.setSelect(true);
            activity.mSelectBean = selectedBean;

            Log.d("MainFragment", "设置默认选中角色: " + selectedBean.getName() + " (nick: " + selectedBean.getNick() + ")");
        } else {
            activity.mSelectBean = selectedBean;
        }
    }

    /**
     * 发送录音到微信
     */
    private void sendToWechat(VoiceHistoryBean history) {
        try {
            Log.d("MainFragment", "开始发送历史记录到微信: " + history.getDisplayName());

            // 检查录音文件是否存在
            File file = new File(history.getFilePath());
            // A missing file is reported before anything is handed to the activity.
            if (!file.exists()) {
                Toast.makeText(getContext(), "音频文件不存在，无法发送", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取MainTabActivity实例
            MainTabActivity activity = (MainTabActivity) getActivity();
            // The activity's audio focus handler is given this history file in its one-time mode,
            // and setNotMe(false) is called, before WeChat is opened.
            if (activity != null) {
                // 设置录音文件到AudioFocusHandler
                if (activity.audioFocusHandler != null) {
                    // 使用一次性录音模式
                    activity.audioFocusHandler.setRecordFileOneTime(history.getFilePath());
                    activity.audioFocusHandler.setNotMe(false);
                    Log.d("MainFragment",
                            "已将历史记录文件设置到AudioFocusHandler（一次性模式）: " + history.getFilePath());
                }

                // 尝试打开微信
                String packageName = "com.tencent.mm";
                String appName = "微信";

                // tryOpenApp reports whether the package could be opened. A false result is shown
                // as "WeChat not installed".
                boolean success = activity.tryOpenApp(packageName, appName);

                if (success) {
                    // 微信打开成功，提示用户
                    Toast.makeText(getContext(), "请在微信中按住说话发送语音", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "未安装微信，请先安装微信应用", Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            Log.e("MainFragment", "发送到微信失败", e);
            Toast.makeText(getContext(), "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发送录音到QQ
     */
    private void sendToQQ(VoiceHistoryBean history) {
        try {
            Log.d("MainFragment", "开始发送历史记录到QQ: " + history.getDisplayName());

            // 检查录音文件是否存在
            File file = new File(history.getFilePath());
            if (!file.exists()) {
                Toast.makeText(getContext(), "音频文件不存在，无法发送", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取MainTabActivity实例
            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity != null) {
                // 设置录音文件到AudioFocusHandler
                if (activity.audioFocusHandler != null) {
                    // 使用一次性录音模式
                    activity.audioFocusHandler.setRecordFileOneTime(history.getFilePath());
                    activity.audioFocusHandler.setNotMe(false);
                    Log.d("MainFragment",
                            "已将历史记录文件设置到AudioFocusHandler（一次性模式）: " + history.getFilePath());
                }

                // 依次尝试这些包名，打开第一个可用的
                String[] qqPackages = {
                        "com.tencent.mobileqq",
                        "com.tencent.qqlite",
                        "com.tencent.tim",
                        "com.tencent.qq",
                        "com.tencent.qqmusic",
                        "com.tencent.mobileqqi"
                };
                boolean success = false;

                // The packages are tried in array order and the loop stops at the first that
                // opens. If none opens, success stays false.
                for (String packageName : qqPackages) {
                    success = activity.tryOpenApp(packageName, "QQ");
                    if (success) {
                        break;
                    }
                }

                if (success) {
                    // QQ打开成功，提示用户
                    Toast.makeText(getContext(), "请在QQ中按住说话发送语音", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "未安装QQ，请先安装QQ应用", Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {
            Log.e("MainFragment", "发送到QQ失败", e);
            Toast.makeText(getContext(), "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检查试用次数限制
     * @return true 表示可以继续使用，false 表示试用次数已用完
     */
    private boolean checkTrialLimit() {
        Log.d("MainFragment", "检查试用次数: trialCount=" + trialCount + ", MAX=" + MAX_TRIAL_COUNT);

        // With MAX_TRIAL_COUNT at 3, counts 0, 1 and 2 pass without spending anything. From 3 on,
        // each use needs an ad unlock.
        if (trialCount < MAX_TRIAL_COUNT) {
            // 试用次数未用完，允许使用
            Log.d("MainFragment", "试用次数检查通过，可以使用");
            return true;
        } else {
            // 试用次数已用完，检查是否有广告解锁次数
            Log.d("MainFragment", "试用次数已用完，检查广告解锁次数");
            // A stored unlock is spent here, one per allowed use.
            if (AdUnlockManager.consumeUnlockIfAvailable(getContext())) {
                // 有解锁次数，消耗一次并允许使用
                Log.d("MainFragment", "消耗广告解锁次数成功，允许使用");
                return true;
            }
            // 没有解锁次数，弹出广告解锁弹窗
            Log.d("MainFragment", "没有解锁次数，弹出广告解锁弹窗");
            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity != null) {
                // With no unlocks left, the ad-unlock flow for VOICE_RECORD starts. The first
                // callback shows a success hint and the second the watch-an-ad prompt, both
                // through the trial-hint cooldown.
                AdUnlockManager.requireUnlock(activity,
                    UnlockFeature.VOICE_RECORD,
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            // 解锁成功的回调
                            showTrialHintWithCooldown("解锁成功，请继续操作");
                            return Unit.INSTANCE;
                        }
                    },
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            // 取消解锁的回调
                            showTrialHintWithCooldown("观看广告即可解锁变声机会");
                            return Unit.INSTANCE;
                        }
                    });
            }
            // Returns false even if the user unlocks afterwards, because the callbacks run later.
            // The user must tap or press again to use the new unlock.
            return false;
        }
    }

    /**
     * 增加试用次数
     */
    public void incrementTrialCount() {
        // VIP用户不增加试用次数
        if (MyApplication.mUserData != null && (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin)) {
            // The same VIP rule as the gates: vip equal to 1 or an admin flag. Those users are
            // never counted.
            return;
        }

        // The count has no upper cap. Values above three simply show the exhausted state.
        trialCount++;
        SharePreferenceUtils.put(getContext(), "voice_trial_count", trialCount);
        updateTrialCountDisplay();
        Log.d("MainFragment", "试用次数已增加: " + trialCount + "/" + MAX_TRIAL_COUNT);
    }

    /**
     * 更新试用次数显示
     */
    private void updateTrialCountDisplay() {
        // The text view may be null if the layout lacks it, or before initView has run.
        if (tvTrialCount == null) {
            return;
        }

        // 获取重置试用次数按钮
        View btnResetTrial = getView() != null ? getView().findViewById(R.id.btn_reset_trial) : null;

        // VIP用户隐藏试用次数显示
        boolean isVip = MyApplication.mUserData != null && (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin);
        // VIP users get both the counter and the reset button hidden.
        if (isVip) {
            tvTrialCount.setVisibility(View.GONE);
            if (btnResetTrial != null) {
                btnResetTrial.setVisibility(View.GONE);
            }
            return;
        }

        tvTrialCount.setVisibility(View.VISIBLE);

        // With MAX 3 and 1 use, remaining is 2 and shows "剩余试用次数：2次" in the primary colour. At 3
        // or more uses, remaining is 0 or less and the exhausted text turns the error colour.
        int remaining = MAX_TRIAL_COUNT - trialCount;
        if (remaining > 0) {
            // 未用完，显示剩余次数
            tvTrialCount.setText("剩余试用次数：" + remaining + "次");
            if (getContext() != null) {
                tvTrialCount.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
            }
        } else {
            // 用完，显示用完状态
            tvTrialCount.setText("试用次数已用完");
            if (getContext() != null) {
                tvTrialCount.setTextColor(ContextCompat.getColor(getContext(), R.color.text_error));
            }
        }
    }

    /**
     * 公共方法：刷新试用次数显示
     */
    public void refreshTrialCountDisplay() {
        // Public entry point so other classes can refresh the label, for example after a VIP
        // change.
        updateTrialCountDisplay();
    }
    
    /**
     * 重置试用次数
     */
    public void resetTrialCount() {
        // Memory and the stored preference are zeroed together so both stay in step.
        trialCount = 0;
        SharePreferenceUtils.put(getContext(), "voice_trial_count", 0);
        updateTrialCountDisplay();
        Toast.makeText(getContext(), "试用次数已重置，剩余" + MAX_TRIAL_COUNT + "次", Toast.LENGTH_SHORT).show();
        Log.d("MainFragment", "试用次数已重置，剩余" + MAX_TRIAL_COUNT + "次");
    }

    // ==================== 弹窗冷却管理 ====================

    /**
     * 显示未登录提示（带冷却）
     */
    private void showLoginHintWithCooldown() {
        if (getContext() == null) return;
        // Each hint has its own cooldown key. When checkAndMark returns true the toast appears;
        // otherwise only a log line is written. A login hint during cooldown does not block the
        // other two hints.
        if (DialogCooldownManager.checkAndMark(getContext(), "login_hint")) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("MainFragment", "登录提示在冷却中，跳过显示");
        }
    }

    /**
     * 显示悬浮窗权限提示（带冷却）
     */
    private void showFloatingPermissionHintWithCooldown() {
        if (getContext() == null) return;
        // Uses the "floating_permission" key, so repeated trips to the settings page do not stack
        // toasts.
        if (DialogCooldownManager.checkAndMark(getContext(), "floating_permission")) {
            Toast.makeText(getContext(), "需要授予悬浮窗权限", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("MainFragment", "悬浮窗权限提示在冷却中，跳过显示");
        }
    }

    /**
     * 显示试用次数相关提示（带冷却）
     */
    private void showTrialHintWithCooldown(String message) {
        if (getContext() == null) return;
        // Both ad-unlock callbacks share the "trial_hint" key, so a success hint shown right after
        // a cancel prompt can be swallowed by the cooldown.
        if (DialogCooldownManager.checkAndMark(getContext(), "trial_hint")) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            Log.d("MainFragment", "试用次数提示在冷却中，跳过显示");
        }
    }
}
