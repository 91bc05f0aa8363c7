package com.example.zuizhongban.voice

/**
 * Maps a list index to a non-null key via key(items[index]); out-of-range indexes throw.
 */
class FavoriteListKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
