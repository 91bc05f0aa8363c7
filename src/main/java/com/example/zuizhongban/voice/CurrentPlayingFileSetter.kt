/*
 * Passes a file name, or null, to the view model as the file now playing.
 */
package com.example.zuizhongban.voice

internal class CurrentPlayingFileSetter(
    private val viewModel: VoiceDetailViewModel
) : (String?) -> Unit {
    override fun invoke(fileName: String?) {
        viewModel.setCurrentPlayingFile(fileName)
    }
}
