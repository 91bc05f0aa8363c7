/*
 * Turns a list index into an item key by applying the key function to that item.
 */
package com.example.zuizhongban.voice

internal class VoicePackItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
