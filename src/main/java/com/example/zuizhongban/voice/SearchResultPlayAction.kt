/*
 * Wraps a play callback and runs it unchanged when invoked.
 */
package com.example.zuizhongban.voice

internal class SearchResultPlayAction(
    private val onPlayClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onPlayClick()
    }
}
