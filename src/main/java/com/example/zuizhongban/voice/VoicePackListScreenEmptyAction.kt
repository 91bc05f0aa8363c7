/*
 * Zero-argument action with an empty body, so invoking it does nothing.
 */
package com.example.zuizhongban.voice

object VoicePackListScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
