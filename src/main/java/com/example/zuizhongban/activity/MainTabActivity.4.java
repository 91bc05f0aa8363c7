package com.example.zuizhongban.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.flow.RequestEvent;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.voice.AudioFocusHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainTabActivity extends AppCompatActivity {

    private LinearLayout ll_1,ll_3,ll_21;
    private ImageView iv1,iv21,iv3;
    private TextView tv1,tv21,tv3;
    private ViewPager vp_main;
    private MainAdapter adapter;
    private android.view.View floatingView;

    /**
     * 录音过程中，当前选择的声音角色
     */
    public MainBean mSelectBean;

    /**
     * 是否正在录音
     */
    public boolean isRecord;


    /**
     * 录音保存的音频文件
     */
    public File recordFile;

    /**
     * 录音保存的成功音频文件
     */
    public File successFile;
    
    /**
     * 播放器 - 用于播放录音
     */
    public android.media.MediaPlayer mediaPlayer;

    /**
     * 音频焦点处理器
     */
    public AudioFocusHandler audioFocusHandler;

    /**
     * 权限请求标记，防止重复请求
     */
    public boolean isRequestingPermission = false;

    /**
     * 音频审核状态
     */
    public boolean isAudioModerationPassed = false;

    /**
     * 声音角色数据列表
     */
    public List<MainBean> mVoiceList = new ArrayList<>();



    /**
     * 设置悬浮窗交互功能
     */
    private void setupFloatingWindowInteraction(WindowManager.LayoutParams params, WindowManager windowManager) {
        android.view.View allView = floatingView.findViewById(R.id.fl_all);
        android.widget.FrameLayout fl_old = floatingView.findViewById(R.id.fl_old);
        android.widget.LinearLayout fl_new = floatingView.findViewById(R.id.fl_new);
        
        // Without fl_all there is nothing to drag or tap, so no listener is attached.
        if (allView == null) {
            return;
        }

        // Every DOWN, MOVE and UP is consumed so that one view can tell a tap from a drag. Raw
        // coordinates are screen-based, so the deltas stay valid while the window moves under the
        // finger.
        allView.setOnTouchListener(new android.view.View.OnTouchListener() {
            private float lastX;
            private float lastY;
            private boolean isDragging = false;
            // CLICK_THRESHOLD is in raw pixels and is checked against the step since the last
            // event, not the total movement. lastX/lastY are reset on every move, so ten steps of
            // 5 px each leave isDragging false, and the release is handled as a tap.
            private static final int CLICK_THRESHOLD = 10; // 点击阈值

            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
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
                            isDragging = true;
                            // The float delta is truncated before it is added. A move of 12.7 px
                            // shifts the window by 12 px.
                            params.x += (int) moveX;
                            params.y += (int) moveY;
                            windowManager.updateViewLayout(floatingView, params);
                        }

                        // The reference point moves on every event, whether or not the window was
                        // moved.
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        return true;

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
                // Other actions, such as CANCEL, are not consumed and leave isDragging as it was.
                return false;
            }
        });
    }

    /**
     * 设置悬浮窗按钮功能
     */
    private void setupFloatingWindowButtons() {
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
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (!isRecord) {
                        // 检测麦克风是否处于被占用状态
                        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION || audioManager.isMicrophoneMute()) {
                            Toast.makeText(this, "麦克风被占用", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The flag and the label change before startRecord. If it throws, the
                        // catch block restores both, so the button never shows "recording" without
                        // a running recording.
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
                        isRecord = false;
                        tv_record.setText("开始录音");
                        // The record button is swapped for ll_already only when that layout
                        // exists. stopRecord runs either way.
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
        Log.d("FloatingWindow", "播放按钮被点击，检查录音文件状态");

        // Guards run in this order: no file, file gone from disk (the stale reference is dropped),
        // moderation not passed. Only after all three does a player get created.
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
            // The previous player is released first so that only one plays at a time and its
            // native resources are freed.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // 创建新的播放器
        mediaPlayer = new android.media.MediaPlayer();

        try {
            // 播放期间设置 notMe 标记
            if (audioFocusHandler != null) {
                // notMe is raised before the data source is set and cleared only by the completion
                // listener.
                audioFocusHandler.setNotMe(true);
            }
            
            mediaPlayer.setDataSource(successFile.getAbsolutePath());
            // prepare() blocks until the local file is ready, so start() can follow directly.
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
        Log.d("FloatingWindow", "setupVoiceList被调用，数据量: " + dataList.size());
        Log.d("FloatingWindow", "mVoiceList是否为null: " + (mVoiceList == null));

        // 设置适配器
        adapter = new MainAdapter(R.layout.item_flow_main, dataList);

        // 设置点击事件
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            // Selecting a role needs a logged-in user who is either vip == 1 or an admin. Others
            // get a message, and non-members are sent to BecomeMemberActivity. The current
            // selection stays unchanged.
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
            ((MainBean) adapter.getData().get(position)).setSelect(true);
            adapter.notifyItemChanged(position);
            mSelectBean = (MainBean) adapter.getData().get(position);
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
        // A missing or non-visible button never matches.
        if (moveButton == null || moveButton.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        
        // 获取MoveButton的绝对位置
        int[] location = new int[2];
        moveButton.getLocationOnScreen(location);
        
        // The hit area grows by 20 px on every side. A 40×40 button at (100, 200) accepts touches
        // with x in 80..160 and y in 180..260.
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
     * With an empty list there is nothing to clear. Otherwise the same list object is handed back
     * to refresh every row.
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
     * Resets all three tabs to their unselected look. The caller then highlights one.
     */
    private void setAll() {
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

    public void setCurrent(int pos) {
        vp_main.setCurrentItem(pos);
    }



    /**
     * Delivered on the main thread, so fields and views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RequestEvent event) {
        String url = event.getUrl();
        // A null or empty path is ignored, and recordFile keeps its previous value.
        if (url == null || url.isEmpty()) {
            android.util.Log.e("MainTabActivity", "录音路径为空，无法处理录音事件");
            return;
        }

        // recordFile is replaced even if the new path does not exist. requestRecord runs only for
        // an existing file.
        recordFile = new File(url);
        if (recordFile.exists()) {
            Log.e("hao", "requestRecord");
            requestRecord();
        } else {
            android.util.Log.e("MainTabActivity", "录音文件不存在: " + url);
        }
    }

}
