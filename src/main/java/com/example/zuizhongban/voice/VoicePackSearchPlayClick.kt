/*
 * Play handler for a search result. It builds a VoiceFile from the result's name, path, size,
 * download URL and stream URL, and passes that file to the play callback.
 */
package com.example.zuizhongban.voice

internal class VoicePackSearchPlayClick(
    private val searchItem: VoiceSearchItem,
    private val onPlayClick: (VoiceFile) -> Unit
) : () -> Unit {
    override fun invoke() {
        val voiceFile = VoiceFile(
            searchItem.file_name,
            searchItem.file_path,
            searchItem.file_size,
            searchItem.download_url,
            searchItem.stream_url
        )
        onPlayClick(voiceFile)
    }
}
