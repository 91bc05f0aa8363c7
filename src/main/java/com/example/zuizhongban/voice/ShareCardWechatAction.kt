/*
 * Runs the WeChat callback first, then the dismiss callback, in that order.
 */
package com.example.zuizhongban.voice

internal class ShareCardWechatAction(
    private val onWechatClick: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onWechatClick()
        onDismiss()
    }
}
