/*
 * Streams a voice clip through MediaPlayer for the detail screen, within the daily play limit.
 * handlePlayPauseClick stops the view model's current player before anything else, then
 * startVoicePlayback prepares a new one asynchronously and reports start and end through
 * callbacks. The audio-focus "not me" flag goes true when own playback starts and false when it is
 * stopped, ends or fails.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast
import com.example.zuizhongban.activity.MainTabActivity

/**
 * 详情页播放/暂停：正在播放则停止，否则停止上一个并播放 file
 */
fun handlePlayPauseClick(
    context: Context,
    file: VoiceFile,
    packName: String,
    isPlaying: Boolean,
    viewModel: VoiceDetailViewModel
) {
    // Stopping before the isPlaying check makes a tap on the playing row a plain stop, and a tap
    // on any other row replace the old player.
    viewModel.stopCurrentPlayback()
    setAudioFocusNotMe(context, false)
    if (isPlaying) return

    val player = startVoicePlayback(
        context,
        viewModel.getStreamUrl(packName, file.name),
        onStart = { viewModel.setCurrentPlayingFile(file.name) },
        onEnd = { player ->
            if (viewModel.getCurrentMediaPlayer() === player) {
                // The identity check keeps a late end from an older player from stopping a newer
                // one.
                viewModel.stopCurrentPlayback()
            }
        }
    ) ?: return
    // Stored before preparation finishes; when the limit blocks or setup throws, nothing is
    // stored.
    viewModel.setCurrentMediaPlayer(player)
}

/**
 * 按非VIP每日播放次数限制流式播放 url；不允许播放或出错时返回 null
 */
internal fun startVoicePlayback(
    context: Context,
    url: String,
    onStart: () -> Unit,
    onEnd: (MediaPlayer) -> Unit
): MediaPlayer? {
    val limitManager = VipLimitManager.getInstance(context)
    val (canPlay, reason) = limitManager.canPlayAudio()
    if (!canPlay) {
        Toast.makeText(context, reason, Toast.LENGTH_SHORT).show()
        return null
    }

    val player = MediaPlayer()
    return try {
        player.setDataSource(url)
        player.setOnPreparedListener { mp ->
            // 播放自己的试听时告知音频焦点管理器，不当作外部应用占用
            setAudioFocusNotMe(context, true)
            mp.start()
            // A play is counted only after preparation succeeds, so a failed load uses none of the
            // daily plays.
            limitManager.recordPlayUsage()
            onStart()
        }
        player.setOnCompletionListener { mp ->
            setAudioFocusNotMe(context, false)
            onEnd(mp)
        }
        player.setOnErrorListener { mp, what, extra ->
            Log.e("VoicePackPlay", "播放失败: what=$what, extra=$extra")
            Toast.makeText(context, "播放失败，请检查网络连接", Toast.LENGTH_SHORT).show()
            setAudioFocusNotMe(context, false)
            onEnd(mp)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        player.prepareAsync()
        player
    } catch (e: Exception) {
        Log.e("VoicePackPlay", "播放失败: $url", e)
        // No one else holds this player, so it is released here.
        player.release()
        Toast.makeText(context, "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
        null
    }
}

/**
 * Does nothing unless the context is a MainTabActivity.
 */
internal fun setAudioFocusNotMe(context: Context, notMe: Boolean) {
    (context as? MainTabActivity)?.setAudioFocusNotMe(notMe)
}
