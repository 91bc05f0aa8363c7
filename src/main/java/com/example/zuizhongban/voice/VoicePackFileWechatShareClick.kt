/*
 * Binds one voice file to a WeChat share callback and passes that file on each click.
 */
package com.example.zuizhongban.voice

internal class VoicePackFileWechatShareClick(
    private val onWechatShare: (VoiceFile) -> Unit,
    private val file: VoiceFile
) : () -> Unit {
    override fun invoke() {
        onWechatShare(file)
    }
}
