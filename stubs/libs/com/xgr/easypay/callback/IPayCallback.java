// Stand-in for EasyPay (billing): payment result; not the library's code.
package com.xgr.easypay.callback;

public interface IPayCallback {
    void success();

    void failed(int code, String msg);

    void cancel();
}
