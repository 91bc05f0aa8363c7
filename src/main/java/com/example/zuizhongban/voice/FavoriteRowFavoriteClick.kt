/*
 * Turns a no-argument row click into the favorite callback, passing the whole bound favorite.
 */
package com.example.zuizhongban.voice

private class FavoriteRowFavoriteClick(
    private val onFavoriteClick: (FavoriteVoice) -> Unit,
    private val favorite: FavoriteVoice
) : () -> Unit {
    override fun invoke() {
        onFavoriteClick(favorite)
    }
}
