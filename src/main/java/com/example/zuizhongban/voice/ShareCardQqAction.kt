/*
 * Runs the QQ callback first, then the dismiss callback, in that order.
 */
package com.example.zuizhongban.voice

internal class ShareCardQqAction(
    private val onQQClick: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onQQClick()
        onDismiss()
    }
}
