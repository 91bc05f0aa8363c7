/*
 * Shares one voice file from the given pack to WeChat by passing the stored context and view model
 * to openWechatWithFile.
 */
package com.example.zuizhongban.voice

internal class WechatShareAction(
    private val context: android.content.Context,
    private val file: VoiceFile,
    private val packName: String,
    private val viewModel: VoiceDetailViewModel
) : () -> Unit {
    override fun invoke() {
        openWechatWithFile(context, file, packName, viewModel)
    }
}
