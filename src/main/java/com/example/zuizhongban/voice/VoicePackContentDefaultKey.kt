/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.zuizhongban.voice

object VoicePackContentDefaultKey : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? = null
}
