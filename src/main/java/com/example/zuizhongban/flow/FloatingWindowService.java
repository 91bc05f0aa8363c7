/*
 * Service that puts a single record button in an overlay window and turns taps into EventBus
 * RecordEvents: the first tap posts type 1 with the app's LQR_AUDIO folder as the save path, the
 * next posts type 2 to stop. The isRecording flag holds the toggle state and is also checked in
 * onDestroy, so stopping the service mid-recording still sends a stop event before the overlay is
 * removed. Taps only show a prompt until a user is logged in, and without the microphone
 * permission they open MainTabActivity with extras asking it to request one. Without overlay
 * permission, or if adding the view fails, the service stops itself.
 */
package com.example.zuizhongban.flow;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.MainTabActivity;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Service方式的悬浮窗，固定在右下角：一个录音按钮，点一下开始录音、再点一下停止，
 * 录音由 SoundService 通过 RecordEvent(1/2) 完成。停止服务时移除悬浮窗。
 */
public class FloatingWindowService extends Service {
    private WindowManager windowManager;
    private TextView floatingView;
    private boolean isRecording = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Checked first because adding an overlay fails without the draw-over-apps permission;
        // stopping here leaves floatingView and windowManager null, which onDestroy handles.
        if (!Settings.canDrawOverlays(this)) {
            Log.d("FloatingWindowService", "没有悬浮窗权限，停止服务");
            stopSelf();
            return;
        }

        floatingView = new TextView(this);
        floatingView.setText("录音");
        floatingView.setTextColor(getResources().getColor(android.R.color.white));
        floatingView.setTextSize(14);
        floatingView.setGravity(Gravity.CENTER);
        floatingView.setPadding(20, 10, 20, 10);
        floatingView.setBackgroundResource(R.drawable.flow_circle);
        floatingView.setOnClickListener(v -> toggleRecord());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required for app overlays from Android O on; older releases
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable and not touch-modal, so keys and touches outside the button still reach
        // whatever is underneath while the button itself stays clickable.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 固定在右下角
        params.gravity = Gravity.END | Gravity.BOTTOM;
        // With END and BOTTOM gravity, x and y are offsets from the right and bottom edges, so the
        // button sits 50 px in from the right and 200 px up from the bottom.
        params.x = 50;
        params.y = 200;

        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(floatingView, params);
            Log.d("FloatingWindowService", "悬浮窗已显示");
        } catch (Exception e) {
            Log.e("FloatingWindowService", "显示悬浮窗失败: " + e.getMessage(), e);
            // Clearing the view makes onDestroy skip removeView for a view that was never added.
            floatingView = null;
            stopSelf();
        }
    }

    /**
     * Login is checked before the permission, and the flag flips only after both pass, so a
     * refused tap never changes the label or posts an event.
     */
    private void toggleRecord() {
        if (MyApplication.mUserData == null) {
            Toast.makeText(this, "请先登录后再使用悬浮窗功能", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // 没有录音权限，回到主界面申请
            Intent intent = new Intent(this, MainTabActivity.class);
            // NEW_TASK is needed to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("request_permission", true);
            intent.putExtra("permission_type", "record");
            startActivity(intent);
            return;
        }
        if (!isRecording) {
            // The folder under the app's internal files directory is created on first use and
            // passed as the type-1 save path.
            File audioDir = new File(getFilesDir(), "LQR_AUDIO");
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
            isRecording = true;
            floatingView.setText("停止");
            EventBus.getDefault().post(new RecordEvent(1, audioDir.getAbsolutePath()));
        } else {
            isRecording = false;
            floatingView.setText("录音");
            // A stop carries no path; per RecordEvent's types the outcome comes back as type 3
            // with the file or type 4 on failure.
            EventBus.getDefault().post(new RecordEvent(2, null));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns null.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording in progress when the service ends still gets its stop event.
        if (isRecording) {
            EventBus.getDefault().post(new RecordEvent(2, null));
        }
        // Both are null when onCreate stopped early or addView failed, so nothing is removed then.
        if (floatingView != null && windowManager != null) {
            try {
                windowManager.removeView(floatingView);
            } catch (Exception e) {
                Log.e("FloatingWindowService", "移除悬浮窗失败: " + e.getMessage());
            }
            floatingView = null;
        }
    }
}
