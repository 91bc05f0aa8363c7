// Stand-in for RxEasyHttp: CallBack with empty onStart/onCompleted; not the library's code.
package com.zhouyou.http.callback;

public abstract class SimpleCallBack<T> extends CallBack<T> {
    @Override
    public void onStart() {
    }

    @Override
    public void onCompleted() {
    }
}
