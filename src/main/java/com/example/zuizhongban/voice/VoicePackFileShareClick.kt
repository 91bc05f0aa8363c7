/*
 * Binds one voice file to a share callback and passes that file on each click.
 */
package com.example.zuizhongban.voice

internal class VoicePackFileShareClick(
    private val onShareClick: (VoiceFile) -> Unit,
    private val file: VoiceFile
) : () -> Unit {
    override fun invoke() {
        onShareClick(file)
    }
}
