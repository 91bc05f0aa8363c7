// Stand-in for RxEasyHttp: upload progress of a file part; not the library's code.
package com.zhouyou.http.body;

public interface ProgressResponseCallBack {
    void onResponseProgress(long bytesWritten, long contentLength, boolean done);
}
