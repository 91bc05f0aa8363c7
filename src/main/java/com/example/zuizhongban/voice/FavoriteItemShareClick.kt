/*
 * Wraps the no-argument share callback as its own function object and forwards each call.
 */
package com.example.zuizhongban.voice

private class FavoriteItemShareClick(
    private val onShareClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onShareClick()
    }
}
