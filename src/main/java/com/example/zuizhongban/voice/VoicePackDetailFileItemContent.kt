/*
 * Renders one row of a lazy list of voice files as a composable function object called with the
 * list scope and an index. It looks up the file, works out whether it is playing and favourited,
 * and draws a VoiceFileItem whose click handlers are bound to that file. When the share card is
 * open and the selected file has the same name, a ShareCard is drawn directly beneath the row.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class VoicePackDetailFileItemContent(
    private val items: List<VoiceFile>,
    private val voicePack: VoicePack,
    private val currentPlayingFile: String?,
    private val favoriteVoices: Set<String>,
    private val onPlayClick: (VoiceFile) -> Unit,
    private val onShareClick: (VoiceFile) -> Unit,
    private val onFavoriteClick: (VoiceFile) -> Unit,
    private val showShareCard: Boolean,
    private val selectedFileForShare: VoiceFile?,
    private val onWechatShare: (VoiceFile) -> Unit,
    private val onQQShare: (VoiceFile) -> Unit,
    private val onDismissShareCard: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and an index out of range throws.
        val voice = items[index]
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Favourites are keyed by pack name plus file name, so "a.mp3" in pack "Cats" matches
            // only "Cats::a.mp3". The playing check compares bare file names only.
            val voiceId = "${voicePack.name}::${voice.name}"
            val isPlaying = currentPlayingFile == voice.name
            val isFavorite = favoriteVoices.contains(voiceId)
            // Keying remember on both the handler and the file keeps the same bound lambda across
            // recompositions until either one changes.
            val onPlayClick = remember(onPlayClick, voice) {
                { onPlayClick(voice) }
            }
            val onShareClick = remember(onShareClick, voice) {
                { onShareClick(voice) }
            }
            val onFavoriteClick = remember(onFavoriteClick, voice) {
                { onFavoriteClick(voice) }
            }
            VoiceFileItem(
                voice = voice,
                isPlaying = isPlaying,
                isFavorite = isFavorite,
                onPlayClick = onPlayClick,
                onShareClick = onShareClick,
                onFavoriteClick = onFavoriteClick
            )

            // 在列表项下方显示分享卡片
            if (showShareCard && selectedFileForShare?.name == voice.name) {
                // A null selection gives null, which never equals a name, so no card is drawn.
                val onWechatShare = remember(onWechatShare, voice) {
                    { onWechatShare(voice) }
                }
                val onQQShare = remember(onQQShare, voice) {
                    { onQQShare(voice) }
                }
                // The dismiss handler needs no file, so it is passed through unbound.
                ShareCard(
                    voice = voice,
                    onWechatShare = onWechatShare,
                    onQQShare = onQQShare,
                    onDismiss = onDismissShareCard
                )
            }
        }
    }
}
