/*
 * Turns a list index into a content type by applying the function to that item.
 */
package com.example.zuizhongban.voice

internal class VoicePackItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
