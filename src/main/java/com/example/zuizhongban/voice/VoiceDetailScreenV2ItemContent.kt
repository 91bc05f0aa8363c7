/*
 * Renders one row of a lazy list of voice files. It looks up the file by index and draws a
 * VoiceFileItem whose playing and favorite flags come from the shared UI state. The row's play,
 * favorite and share actions come from helper factories. When a share card is open, a ShareCard
 * with WeChat, QQ and dismiss actions may follow the row.
 */
package com.example.zuizhongban.voice

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class VoiceDetailScreenV2ItemContent(
    private val items: List<VoiceFile>,
    private val packName: String,
    private val uiState: State<VoiceDetailUiState>,
    private val context: Context,
    private val viewModel: VoiceDetailViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        Column {
            // The playing flag matches on file name alone. Favorites are keyed by pack name and
            // file name joined with "::", so pack "p" with file "a.mp3" is a favorite when the set
            // holds "p::a.mp3".
            VoiceFileItem(
                file,
                uiState.value.currentPlayingFile == file.name,
                uiState.value.favoriteVoices.contains("$packName::${file.name}"),
                playVoiceAction(context, file, packName, viewModel, uiState),
                favoriteVoiceAction(context, viewModel, file),
                shareVoiceAction(context, viewModel, file)
            )
            // The share card is shown only below the file it was opened for
            if (uiState.value.showShareCard) {
                // The check compares names only, so two files with the same name in one list would
                // both show the card.
                if (uiState.value.selectedFileForShare?.name == file.name) {
                    ShareCard(
                        file,
                        shareCardWechat(context, file, packName, viewModel),
                        shareCardQq(context, file, packName, viewModel),
                        shareCardDismiss(viewModel)
                    )
                }
            }
        }
    }
}
