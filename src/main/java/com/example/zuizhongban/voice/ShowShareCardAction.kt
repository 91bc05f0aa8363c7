/*
 * Asks the view model to show the share card for this file.
 */
package com.example.zuizhongban.voice

internal class ShowShareCardAction(
    private val viewModel: VoiceDetailViewModel,
    private val file: VoiceFile
) : () -> Unit {
    override fun invoke() {
        viewModel.showShareCard(file)
    }
}
