/*
 * Immutable event pairing a numeric type with an optional path or file URL; FloatingWindowService
 * posts types 1 and 2.
 */
package com.example.zuizhongban.flow;

/**
 * 录音事件：type 1 开始录音（url 为保存路径），2 停止录音，3 录音成功（url 为录音文件），4 录音失败
 */
public class RecordEvent {
    private int type;
    private String url;

    public RecordEvent(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
