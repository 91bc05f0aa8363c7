/*
 * Turns a no-argument click into the batch-toggle callback, called with the bound favorite's id.
 */
package com.example.zuizhongban.voice

private class FavoriteCardBatchToggleClick(
    private val onBatchToggle: (String) -> Unit,
    private val favorite: FavoriteVoice
) : () -> Unit {
    override fun invoke() {
        onBatchToggle(favorite.id)
    }
}
