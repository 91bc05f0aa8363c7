/*
 * Zero-argument action whose empty body makes invoking it have no effect.
 */
package com.example.zuizhongban.voice

object VoicePackContentEmptyAction : () -> Unit {
    override fun invoke() {}
}
