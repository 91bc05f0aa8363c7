/*
 * Click handler that forwards every invocation to the wrapped share callback.
 */
package com.example.zuizhongban.voice

internal class VoiceFileItemShareClick(
    private val onShareClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onShareClick()
    }
}
