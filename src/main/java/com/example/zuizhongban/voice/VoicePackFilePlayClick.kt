/*
 * Binds one voice file to a play callback and passes that file on each click.
 */
package com.example.zuizhongban.voice

internal class VoicePackFilePlayClick(
    private val onPlayClick: (VoiceFile) -> Unit,
    private val file: VoiceFile
) : () -> Unit {
    override fun invoke() {
        onPlayClick(file)
    }
}
