/*
 * Wraps the no-argument favorite callback as its own function object and forwards each call.
 */
package com.example.zuizhongban.voice

private class FavoriteItemFavoriteClick(
    private val onFavoriteClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onFavoriteClick()
    }
}
