package com.example.zuizhongban.ad

/**
 * Features that can be unlocked, one constant per feature.
 */
enum class UnlockFeature {
    VOICE_RECORD,     // 语音录音
    FLOATING_WINDOW,  // 悬浮窗
    VOICE_PLAY,       // 语音播放
    VOICE_SEND        // 语音发送
}
