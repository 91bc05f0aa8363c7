package com.example.zuizhongban.voice

/**
 * Default content type lambda for LazyColumn items: always null.
 */
object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
