/*
 * Adapts a per-file key function to an index-based key lookup over items.
 */
package com.example.zuizhongban.voice

private class VoicePackDetailItemKey(
    private val key: ((VoiceFile) -> Any),
    private val items: List<VoiceFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
