/*
 * On dispose, releases whichever MediaPlayer the state holds at that moment, and skips null.
 */
package com.example.zuizhongban.voice

internal class MediaPlayerDisposeEffect(
    private val mediaPlayerState: androidx.compose.runtime.MutableState<android.media.MediaPlayer?>
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        mediaPlayerState.value?.release()
    }
}
