/*
 * Immutable event holding the recorded file path, set once in the constructor.
 */
package com.example.zuizhongban.flow;

/**
 * 录音完成，请求变声（url 为录音文件路径）
 */
public class RequestEvent {
    private String url;

    public RequestEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
