/*
 * Turns a no-argument click into the onWechatShare callback, passing the whole bound favorite.
 */
package com.example.zuizhongban.voice

private class FavoriteCardWechatShareClick(
    private val onWechatShare: (FavoriteVoice) -> Unit,
    private val favorite: FavoriteVoice
) : () -> Unit {
    override fun invoke() {
        onWechatShare(favorite)
    }
}
