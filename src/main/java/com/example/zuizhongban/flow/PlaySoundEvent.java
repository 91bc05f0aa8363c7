/*
 * Immutable event holding one audio URL, set in the constructor and read by getUrl.
 */
package com.example.zuizhongban.flow;

/**
 * 播放试听音频（url 为 null 时停止播放）
 */
public class PlaySoundEvent {
    private String url;

    public PlaySoundEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
