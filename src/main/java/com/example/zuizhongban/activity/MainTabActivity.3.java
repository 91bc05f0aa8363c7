package com.example.zuizhongban.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VipStartupDialog;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;

import java.io.File;

public class MainTabActivity extends AppCompatActivity {

    // 原生悬浮窗相关
    private View floatingView;
    /**
     * Set to true only after addView succeeds in showNativeFloatingWindow.
     */
    private boolean isFloatingWindowShowing = false; // 悬浮窗是否正在显示

    // 录音相关组件
    public File mAudioDir;          // 音频保存目录

    public File recordFile;

    public File successFile;
    public MediaPlayer mediaPlayer;
    public AudioFocusHandler audioFocusHandler;

    // 音频是否通过审核
    public boolean isAudioModerationPassed = false;

    // 弹窗管理
    private Dialog desDialog;
    private android.view.View explanationView;

    // 防重复权限请求
    public boolean isRequestingPermission = false;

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
            // Starting the service requires logged-in user data. Any exception thrown by
            // startService is caught and reported with a toast.
            startService(intent);

            Log.d("FloatingWindow-Debug", "✅ FloatingWindowService 已启动");
            Toast.makeText(this, "悬浮窗已启动", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("FloatingWindow-Debug", "❌ 启动悬浮窗服务失败: " + e.getMessage(), e);
            Toast.makeText(this, "启动悬浮窗失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Assigned by both showTopExplanation and showNativeFloatingWindow, always to the window
     * service.
     */
    private WindowManager windowManager;
    private void initFirstDialog() {
        if ((boolean) SharePreferenceUtils.get(this,"fi",false)) {
            return;
        }
        Dialog dialog = null;
        //得到布局的一个mView
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_xy, null);
        WebView web = (WebView) mView.findViewById(R.id.web);

        // JavaScript is enabled for the page shown inside the dialog.
        web.getSettings().setJavaScriptEnabled(true);

        web.loadUrl("http://203.0.113.10/ChangeVoicePrivacy.html");

        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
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
        // Copying to an effectively final local lets the listeners capture the dialog, since the
        // original variable is assigned twice.
        Dialog finalDialog = dialog;
        tvQu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
                // Cancelling closes the activity without storing "fi", so this dialog appears
                // again on the next start until it is confirmed.
                finish();
            }
        });
        tvQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
                // The flag is stored before the follow-up dialogs run, so a failure in that chain
                // never brings this dialog back.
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
            // This runs 3 s after confirmation. If user data is still null, it waits one more 2 s
            // and then continues whether or not the data has arrived; there is no further retry.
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
     * Dialogs are chained: sign-in first, then the update check, then VIP. Each step is started
     * only from the previous step's callback. A failure in the VIP step is logged and not
     * rethrown.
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
    public void requestPermission() {
        // 防止重复调用
        if (isRequestingPermission) {
            return;
        }
        // The flag is cleared either by the cancel button or in onRequestPermissionsResult. Until
        // then, further calls return immediately.
        isRequestingPermission = true;

        //首次使用变声器权限
        Dialog dialog = null;
        //得到布局的一个mView
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_user_xy, null);
        TextView tv = (TextView) mView.findViewById(R.id.tv);
        tv.setText("您现在使用变声器，需要申请录音、内部存储等权限，请点击同意授予权限。");

        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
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
        Dialog finalDialog = dialog;
        tvQu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
                // 重置请求标志
                isRequestingPermission = false;
            }
        });
        tvQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
                //申请权限
                showTopExplanation();

                // Request code 123 is matched in onRequestPermissionsResult. The explanation
                // dialog is shown first so it stays on screen while the system prompt is open.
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

        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        // The dialog is kept in a field so that onRequestPermissionsResult can dismiss it when the
        // system prompt returns.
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
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The flag is reset and the explanation is dismissed for every request code, not only for
        // 123.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 重置权限请求标志
        isRequestingPermission = false;

        // 权限请求完成后，立即关闭说明提示
        if (desDialog != null && desDialog.isShowing()) {
            desDialog.dismiss();
        }

        //保存录音文件回调
        if (requestCode == 1001){
            // For code 1001 only the first result is checked. Saving also requires an existing
            // successFile and a passed moderation check.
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
            // The loop pairs permissions[i] with grantResults[i], so both arrays must have the
            // same length. A single denial clears allGranted.
            boolean allGranted = true;
            boolean recordAudioGranted = false;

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
            }

            // If recording is granted but another permission is denied, only the recording toast
            // is shown. If recording is denied, the warning toast is shown.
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
        Log.d("FloatingWindow-Debug", "=== showFloatingWindow() 开始执行 ===");
        Log.d("FloatingWindow-Debug", "⚠️ 这会创建第一个悬浮窗（Activity方式，可拖动）");

        // Either marker counts as an existing window. It is closed before a new view is inflated,
        // so this activity keeps at most one overlay.
        if (isFloatingWindowShowing || floatingView != null) {
            Log.d("FloatingWindow-Debug", "悬浮窗已存在，先关闭");
            closeFloatingWindow();
        }
        
        try {
            // floatingView must be assigned before the next two calls, because both of them read
            // it.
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
        Log.d("FloatingWindow", "开始初始化悬浮窗组件");
        
        // 初始化录音管理器
        AudioRecordManager.getInstance(this).setMaxVoiceDuration(60);
        
        // 初始化音频保存目录
        mAudioDir = new File(getFilesDir(), "LQR_AUDIO");
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }
        // The save path is set on the AudioRecordManager singleton, so it affects every later user
        // of that instance.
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
        // The window always opens on the fl_old view, and every rebuild resets it to that state.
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
                // Clearing the handler's recordFile prevents a later playback from using the
                // discarded recording.
                audioFocusHandler.setNotMe(false);
                // 同步清除AudioFocusHandler中的recordFile，避免播放错误的文件
                audioFocusHandler.clearRecordFile();
                Log.d("FloatingWindow", "已清除AudioFocusHandler中的recordFile");
            }
            
            // 彻底清除音频文件引用
            successFile = null;
            // Once both references are null, send and save show their "no file" toasts until a new
            // recording sets successFile again.
            recordFile = null;
            Log.d("FloatingWindow", "已清除successFile和recordFile引用");
            
            // 停止并释放MediaPlayer
            if (mediaPlayer != null) {
                // The player is stopped only while it is playing, then released and set to null,
                // so the next playback has to create a new player.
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
            
            // Sending requires an existing file and a passed moderation check. If the check fails,
            // the handler returns without broadcasting.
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
                    // Setting the package limits delivery to receivers inside this app.
                    intent.setPackage(getPackageName());
                    // The receiver reads the file's absolute path from the "file_path" extra.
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
            // Saving uses the same file and moderation checks as sending.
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
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        
        // 设置窗口类型 - 悬浮窗必须类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TYPE_APPLICATION_OVERLAY is required from API 26 on, and TYPE_PHONE is used below
            // that. Without the overlay permission, addView throws, and showFloatingWindow catches
            // that and shows a toast.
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
        // With START | CENTER_VERTICAL gravity, x is a 50 px inset from the start edge and y = 0
        // keeps the window vertically centred.
        params.x = 50;
        params.y = 0;
        
        // 直接添加到窗口
        manager.addView(floatingView, params);
        // Interaction setup receives the same params and manager the view was added with.
        setupFloatingWindowInteraction(params, manager);
        // 设置悬浮窗按钮点击事件
        setupFloatingWindowButtons();
        
        // The manager is kept only once the view has been added to it. showTopExplanation also
        // writes this field.
        windowManager = manager;
        // The flag is set only after addView succeeds. If addView throws, floatingView stays
        // non-null while the flag is false, which is why showFloatingWindow checks both values.
        isFloatingWindowShowing = true;
        Toast.makeText(this, "悬浮窗已显示", Toast.LENGTH_SHORT).show();
    }
}
