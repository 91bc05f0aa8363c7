/*
 * Binds one voice file to a favorite callback and passes that file on each click.
 */
package com.example.zuizhongban.voice

internal class VoicePackFileFavoriteClick(
    private val onFavoriteClick: (VoiceFile) -> Unit,
    private val file: VoiceFile
) : () -> Unit {
    override fun invoke() {
        onFavoriteClick(file)
    }
}
