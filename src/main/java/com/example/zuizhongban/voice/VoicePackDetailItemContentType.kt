/*
 * Adapts a per-file content-type function to the index-based lookup a lazy list expects.
 */
package com.example.zuizhongban.voice

private class VoicePackDetailItemContentType(
    private val contentType: (VoiceFile) -> Any?,
    private val items: List<VoiceFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
