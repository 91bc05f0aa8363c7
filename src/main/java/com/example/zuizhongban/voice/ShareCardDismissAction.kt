/*
 * Wraps a dismiss callback and calls it when invoked.
 */
package com.example.zuizhongban.voice

internal class ShareCardDismissAction(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
