/*
 * Click handler that forwards every invocation to the wrapped favorite callback.
 */
package com.example.zuizhongban.voice

internal class VoiceFileItemFavoriteClick(
    private val onFavoriteClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onFavoriteClick()
    }
}
