/*
 * Click handler that plays or pauses one voice file by calling handlePlayPauseClick.
 */
package com.example.zuizhongban.voice

internal class PlayPauseFileAction(
    private val context: android.content.Context,
    private val file: VoiceFile,
    private val packName: String,
    private val viewModel: VoiceDetailViewModel,
    private val uiState: androidx.compose.runtime.State<VoiceDetailUiState>
) : () -> Unit {
    override fun invoke() {
        handlePlayPauseClick(
            context,
            file,
            packName,
            uiState.value.currentPlayingFile == file.name,
            viewModel
        )
    }
}
