/*
 * Takes a Boolean but ignores it, so the batch-toggle callback runs for true and false alike.
 */
package com.example.zuizhongban.voice

private class FavoriteItemBatchToggle(
    private val onBatchToggle: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onBatchToggle()
    }
}
