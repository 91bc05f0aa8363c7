/*
 * Callable that asks the view model to hide the share card.
 */
package com.example.zuizhongban.voice

internal class HideShareCardAction(
    private val viewModel: VoiceDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideShareCard()
    }
}
