/*
 * Template base for activities: onCreate sets the subclass layout, applies the immersive status
 * bar, then calls initData with the saved state and finally initListener, so subclasses can rely
 * on their views existing before data and listener setup run.
 */
package com.example.zuizhongban;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.barlibrary.ImmersionBar;

/**
 * Activity 基类：设置布局 → 沉浸式状态栏 → 初始化数据 → 初始化监听
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initImmersionBar();
        initData(savedInstanceState);
        initListener();
    }

    /**
     * 初始化沉浸式状态栏
     */
    @CallSuper
    protected void initImmersionBar() {
        // Subclasses that override this must call super, which applies the default ImmersionBar
        // setup to this activity.
        ImmersionBar.with(this).init();
    }

    public abstract int getLayoutId();

    public abstract void initData(Bundle savedInstanceState);

    public abstract void initListener();
}
