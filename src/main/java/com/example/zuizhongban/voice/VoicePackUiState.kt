/*
 * Bundles the loading flag, pack list, optional error and currently playing file.
 */
package com.example.zuizhongban.voice

data class VoicePackUiState(
    val isLoading: Boolean = false,
    val voicePacks: List<VoicePack> = emptyList(),
    val error: String? = null,
    val currentPlayingFile: String? = null
)
