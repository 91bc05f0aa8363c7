/*
 * Java-facing singleton that keeps at most one overlay; show does nothing while one is showing,
 * and hide closes and forgets it.
 */
package com.example.zuizhongban.voice

import androidx.activity.ComponentActivity

/**
 * 供 Java 调用：显示/隐藏语音包浮层，返回键先关闭浮层
 */
object VoicePackOverlayHelper {

    private var overlay: VoicePackOverlay? = null

    @JvmStatic
    fun showVoicePackOverlay(activity: ComponentActivity, showBottomNavigation: Boolean) {
        // An overlay hidden by activity destruction reports not showing, so a new one replaces it
        // here.
        if (isVoicePackOverlayShowing()) return
        overlay = VoicePackOverlay(activity, showBottomNavigation).also { it.show() }
    }

    @JvmStatic
    fun isVoicePackOverlayShowing(): Boolean = overlay?.isShowing == true

    @JvmStatic
    fun hideVoicePackOverlay() {
        overlay?.hide()
        overlay = null
    }
}
