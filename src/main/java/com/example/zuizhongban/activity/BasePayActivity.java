package com.example.zuizhongban.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.example.zuizhongban.bean.PayResult;

import java.util.Map;

/**
 * 支付页面基类: 调起支付宝支付, 按结果回调 alipaySuccess / alipayConfirm / alipayFail
 */
public abstract class BasePayActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int SDK_PAY_FLAG = 1;

    private final Handler mPayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.what != SDK_PAY_FLAG) {
                return;
            }
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultStatus = payResult.getResultStatus();
            if (TextUtils.equals(resultStatus, "9000")) {
                alipaySuccess(payResult);
            } else if (TextUtils.equals(resultStatus, "8000")) {
                // 支付结果确认中, 以服务端结果为准
                alipayConfirm(payResult);
            } else {
                alipayFail(payResult);
            }
        }
    };

    /**
     * 在子线程调起支付宝, orderInfo 为服务端生成的订单信息
     */
    protected void alipay(final String orderInfo) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(BasePayActivity.this).payV2(orderInfo, true);
            mPayHandler.obtainMessage(SDK_PAY_FLAG, result).sendToTarget();
        }).start();
    }

    protected abstract void alipaySuccess(PayResult payResult);

    protected abstract void alipayConfirm(PayResult payResult);

    protected abstract void alipayFail(PayResult payResult);
}
