/*
 * Header content for a lazy list that draws VoicePackHeader for the given pack, the repository,
 * and the back and search callbacks.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VoicePackHeaderItem(
    private val voicePack: VoicePack,
    private val repository: VoicePackRepository,
    private val favoriteVoices: Set<String>,
    private val onBackClick: () -> Unit,
    private val onSearchClick: (String) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only the size of the favorite set is passed, so the header gets a count, not the
        // entries.
        VoicePackHeader(
            voicePack,
            repository,
            favoriteVoices.size,
            onBackClick,
            onSearchClick
        )
    }
}
