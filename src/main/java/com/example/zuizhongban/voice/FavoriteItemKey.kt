package com.example.zuizhongban.voice

/**
 * Key lambda class for LazyColumn: maps an index to the key of the item at that index.
 */
class FavoriteItemKey(
    private val key: (FavoriteVoice) -> Any?,
    private val items: List<FavoriteVoice>
) : (Int) -> Any? {
    /**
     * Keys must be unique across the list, as LazyColumn requires.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
