package com.example.zuizhongban.voice

/**
 * Content-type function that returns null for every item, so all items share one type.
 */
object FavoriteListContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
