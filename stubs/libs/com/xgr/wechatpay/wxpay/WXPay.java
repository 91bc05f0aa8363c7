// Stand-in for EasyPay's WeChat module (billing): checks the order fields, then answers unpaid
// (cancel) unless a test asked for one paid answer; not the library's code.
package com.xgr.wechatpay.wxpay;

import android.app.Activity;
import android.text.TextUtils;

import com.xgr.easypay.base.IPayStrategy;
import com.xgr.easypay.callback.IPayCallback;

public class WXPay implements IPayStrategy<WXPayInfoImpli> {
    private static final WXPay INSTANCE = new WXPay();
    private static boolean nextPaid;

    private WXPay() {
    }

    public static WXPay getInstance() {
        return INSTANCE;
    }

    /** Test hook: the next valid order answers success(); later orders answer cancel() again. */
    public static synchronized void setTestNextPaid(boolean paid) {
        nextPaid = paid;
    }

    private static synchronized boolean takeNextPaid() {
        boolean paid = nextPaid;
        nextPaid = false;
        return paid;
    }

    @Override
    public void pay(Activity activity, WXPayInfoImpli info, IPayCallback callback) {
        if (info == null || TextUtils.isEmpty(info.getAppid()) || TextUtils.isEmpty(info.getPartnerid())
                || TextUtils.isEmpty(info.getPrepayId()) || TextUtils.isEmpty(info.getPackageValue())
                || TextUtils.isEmpty(info.getNonceStr()) || TextUtils.isEmpty(info.getTimestamp())
                || TextUtils.isEmpty(info.getSign())) {
            callback.failed(1001, "订单参数不合法");
            return;
        }
        if (takeNextPaid()) {
            callback.success();
        } else {
            callback.cancel();
        }
    }
}
