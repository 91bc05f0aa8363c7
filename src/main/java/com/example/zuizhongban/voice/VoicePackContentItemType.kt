/*
 * Turns an item-based content-type function into one that takes an index into items instead.
 */
package com.example.zuizhongban.voice

class VoicePackContentItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
