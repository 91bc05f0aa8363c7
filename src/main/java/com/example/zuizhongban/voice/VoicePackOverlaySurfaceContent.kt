/*
 * Wraps an overlay's internal content in a full-screen Surface painted with the theme background,
 * and routes the content's close action to hiding the overlay.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class VoicePackOverlaySurfaceContent(private val overlay: VoicePackOverlay) {
    /**
     * 弹窗 Compose 内容：铺满的 Surface。
     * 内部导航由 [VoicePackOverlayContent] 实现。
     */
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // A close request from inside the content goes through overlay.hide(), so dismissal
            // stays with the overlay object.
            overlay.VoicePackOverlayContent(onClose = { overlay.hide() })
        }
    }
}
