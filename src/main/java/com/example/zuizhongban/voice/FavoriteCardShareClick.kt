/*
 * Turns a no-argument click into the share callback, passing the whole bound favorite.
 */
package com.example.zuizhongban.voice

private class FavoriteCardShareClick(
    private val onShareClick: (FavoriteVoice) -> Unit,
    private val favorite: FavoriteVoice
) : () -> Unit {
    override fun invoke() {
        onShareClick(favorite)
    }
}
