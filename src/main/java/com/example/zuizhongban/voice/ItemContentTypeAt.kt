/*
 * Maps a list index to its item's content type; indexes out of range throw.
 */
package com.example.zuizhongban.voice

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
