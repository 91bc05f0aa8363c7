/*
 * Composable list-item content that renders VoicePackDetailHeader for a voice pack and sends the
 * header's file clicks to handlePlayPauseClick.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VoicePackHeaderContent(
    private val voicePack: VoicePack,
    private val viewModel: VoiceDetailViewModel,
    private val context: android.content.Context,
    private val packName: String,
    private val uiState: androidx.compose.runtime.State<VoiceDetailUiState>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        VoicePackDetailHeader(
            voicePack,
            { file: VoiceFile ->
                handlePlayPauseClick(context, file, packName, uiState.value.currentPlayingFile == file.name, viewModel)
            },
            viewModel
        )
    }
}
