/*
 * Second callable object that likewise ignores every invocation and has no effect.
 */
package com.example.zuizhongban.voice

internal object VoiceFileItemNoOp2 : (() -> Unit) {
    override fun invoke() {}
}
