/*
 * Renders the detail page for one voice pack from VoiceDetailViewModel's uiState. While voicePack
 * is null it shows a title bar with either a spinner or an error with retry. Once the pack is
 * loaded it shows a lazy list with header items, an optional error line, and then either search
 * results or the pack's files. The header's search callback writes the local searchQuery and asks
 * the view model to search. That local query chooses between results and files, while the view
 * model supplies the results and the isSearching flag. Leaving the screen stops playback and then
 * calls setAudioFocusNotMe.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 语音包详情页：头部、包内搜索、语音文件列表（播放/收藏/分享）
 */
@Composable
fun VoiceDetailScreenV2(
    packName: String,
    onBack: () -> Unit,
    viewModel: VoiceDetailViewModel
) {
    val context = LocalContext.current
    // Kept as a State object rather than unwrapped, so the play click lambda below reads
    // uiState.value when it is tapped, not the value seen during this composition. It is also
    // passed whole to the helper builders.
    val uiState = viewModel.uiState.collectAsState()
    // Created once when the screen enters composition and not keyed on context, so the same
    // repository is reused on every recomposition.
    val repository = remember { VoicePackRepository(context) }
    // rememberSaveable keeps the query across configuration changes, while the results themselves
    // live in the view model.
    var searchQuery by rememberSaveable { mutableStateOf("") }

    // Keyed on packName, so loading runs when the screen first appears and again only if packName
    // changes. Recompositions with the same name do not reload.
    LaunchedEffect(packName) {
        viewModel.loadVoicePackDetail(packName)
    }
    // 离开页面时停止试听
    DisposableEffect(viewModel) {
        // Runs when the screen leaves composition or viewModel changes. Playback is stopped first,
        // and only then is setAudioFocusNotMe called with false.
        onDispose {
            viewModel.stopCurrentPlayback()
            setAudioFocusNotMe(context, false)
        }
    }

    // Read once here, so every branch below works from the same snapshot of the state.
    val state = uiState.value
    val voicePack = state.voicePack

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F7FA))
    ) {
        // A null voicePack covers both the first load and a failed load, and the two cases are
        // told apart by errorMessage and isLoading below.
        if (voicePack == null) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF4A90E2)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, content = VoiceDetailScreenParts.backIcon)
                    Text(text = packName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The error and retry button show only once loading has finished. If
                    // errorMessage is set while isLoading is still true, the spinner shows
                    // instead.
                    if (state.errorMessage != null && !state.isLoading) {
                        Text(text = state.errorMessage, color = Color(0xFF666666), fontSize = 14.sp)
                        // Retry calls refresh with the same packName, because the LaunchedEffect
                        // above will not run again while its key is unchanged.
                        Button(
                            onClick = { viewModel.refresh(packName) },
                            modifier = Modifier.padding(top = 16.dp),
                            content = VoiceDetailScreenParts.retryLabel
                        )
                    } else {
                        CircularProgressIndicator(color = Color(0xFF4A90E2))
                        Text(text = "加载中...", modifier = Modifier.padding(top = 12.dp), color = Color.Gray)
                    }
                }
            }
        } else {
            // The trailing lambda is the search callback. It first sets searchQuery, which
            // switches the list between files and results, and then starts the view model search
            // within this pack.
            val headerItem = VoicePackHeaderItem(
                voicePack,
                repository,
                state.favoriteVoices,
                onBack
            ) { query ->
                searchQuery = query
                viewModel.searchInVoicePack(packName, query)
            }
            // Neither builder is remembered, so both are created anew on every recomposition of
            // this branch.
            val headerContent = VoicePackHeaderContent(voicePack, viewModel, context, packName, uiState)
            val files = voicePack.files
            val fileContent = VoiceDetailScreenV2ItemContent(files, packName, uiState, context, viewModel)

            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item { headerItem(this) }
                item { with(headerContent) { invoke() } }

                // Once a pack has loaded, an error appears as an extra red line above the list and
                // does not hide the files.
                state.errorMessage?.let { error ->
                    item {
                        Text(
                            text = error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = Color(0xFFE53935),
                            fontSize = 13.sp
                        )
                    }
                }

                // isNotBlank treats a query of only spaces as empty, so the file list shows even
                // though searchInVoicePack was still called with that query.
                if (searchQuery.isNotBlank()) {
                    if (state.isSearching) {
                        item {
                            Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = Color(0xFF4A90E2))
                            }
                        }
                    } else if (state.searchResults.isEmpty()) {
                        item {
                            Text(
                                text = "没有找到相关语音",
                                modifier = Modifier.padding(16.dp),
                                color = Color.Gray
                            )
                        }
                    } else {
                        val results = state.searchResults
                        // No key is given, so rows are identified by position. The remember(item)
                        // below still rebuilds a row's click handler when a different item lands
                        // at that index.
                        items(results.size) { index ->
                            val item = results[index]
                            // Playing state is matched on file_name alone, with no comparison of
                            // pack_name.
                            SearchResultItem(
                                item = item,
                                isPlaying = state.currentPlayingFile == item.file_name,
                                onPlayClick = remember(item) {
                                    VoicePackSearchPlayClick(item) { file ->
                                        handlePlayPauseClick(
                                            context,
                                            file,
                                            item.pack_name,
                                            uiState.value.currentPlayingFile == file.name,
                                            viewModel
                                        )
                                    }
                                }
                            )
                        }
                    }
                } else {
                    // Rows are keyed by file name, so each row keeps its state when the list
                    // changes. LazyColumn requires keys to be unique, so two files in one pack
                    // must not share a name.
                    items(files.size, key = { files[it].name }) { index -> fileContent(this, index) }
                }

                // The spacer is added after both the results branch and the files branch, so it is
                // always the last entry.
                item(content = VoiceDetailScreenParts.bottomSpacer)
            }
        }
    }
}
