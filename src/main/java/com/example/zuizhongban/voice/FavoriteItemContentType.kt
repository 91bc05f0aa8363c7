package com.example.zuizhongban.voice

/**
 * Content type lambda class for LazyColumn: maps an index to the content type
 * of the item at that index.
 */
class FavoriteItemContentType(
    private val contentType: (FavoriteVoice) -> Any?,
    private val items: List<FavoriteVoice>
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
