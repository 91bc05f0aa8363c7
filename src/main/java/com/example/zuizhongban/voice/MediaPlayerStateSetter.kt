/*
 * Writes a MediaPlayer or null into the mutable state, replacing the old value without releasing
 * it.
 */
package com.example.zuizhongban.voice

internal class MediaPlayerStateSetter(
    private val mediaPlayerState: androidx.compose.runtime.MutableState<android.media.MediaPlayer?>
) : (android.media.MediaPlayer?) -> Unit {
    override fun invoke(player: android.media.MediaPlayer?) {
        mediaPlayerState.value = player
    }
}
