/*
 * Turns a no-argument click into the play callback for the bound favorite.
 */
package com.example.zuizhongban.voice

private class FavoriteCardPlayClick(
    private val onPlayClick: (FavoriteVoice) -> Unit,
    private val favorite: FavoriteVoice
) : () -> Unit {
    override fun invoke() {
        onPlayClick(favorite)
    }
}
