/*
 * Content-type function that returns null for every list item, whatever it is.
 */
package com.example.zuizhongban.voice

internal object VoicePackDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
