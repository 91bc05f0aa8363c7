/*
 * Click handler that forwards every invocation to the wrapped play callback.
 */
package com.example.zuizhongban.voice

internal class VoiceFileItemPlayClick(
    private val onPlayClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onPlayClick()
    }
}
