/*
 * Turns a no-argument row click into the onQQShare callback for the bound favorite.
 */
package com.example.zuizhongban.voice

private class FavoriteRowQQShareClick(
    private val onQQShare: (FavoriteVoice) -> Unit,
    private val favorite: FavoriteVoice
) : () -> Unit {
    override fun invoke() {
        onQQShare(favorite)
    }
}
