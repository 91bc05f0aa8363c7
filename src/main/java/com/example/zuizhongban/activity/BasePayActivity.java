/*
 * Abstract base for payment screens: subclasses handle clicks and implement three hooks that
 * receive the parsed Alipay result for success, pending confirmation and failure.
 */
package com.example.zuizhongban.activity;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.bean.PayResult;

/**
 * 支付页面基类: 子类实现支付宝结果回调 alipaySuccess / alipayConfirm / alipayFail
 */
public abstract class BasePayActivity extends AppCompatActivity implements View.OnClickListener {

    protected abstract void alipaySuccess(PayResult payResult);

    protected abstract void alipayConfirm(PayResult payResult);

    protected abstract void alipayFail(PayResult payResult);
}
