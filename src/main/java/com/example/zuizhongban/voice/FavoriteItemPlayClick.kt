/*
 * Wraps the no-argument play callback as its own function object and forwards each call.
 */
package com.example.zuizhongban.voice

private class FavoriteItemPlayClick(
    private val onPlayClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onPlayClick()
    }
}
