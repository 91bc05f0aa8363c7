package com.example.zuizhongban.voice

/**
 * Maps a list index to a content type by applying contentType to items[index]; out-of-range
 * indexes throw.
 */
class FavoriteListContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
