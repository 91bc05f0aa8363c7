/*
 * Builds the pack list screen: a top bar, a debounced global search field, a stats line, then
 * exactly one body chosen from search results, a spinner, a full-screen error, an empty notice or
 * a two-column pack grid, plus a health-check dialog. All list, search and stats data come as
 * flows from VoicePackViewModel. Search preview playback is owned by this screen: the MediaPlayer
 * lives in mediaPlayerState, while the view model's currentPlayingFile decides which row shows as
 * playing. The health dialog collects two independent async results into local state and shows
 * whichever have arrived.
 */
package com.example.zuizhongban.voice

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

/**
 * 语音包列表页：标题栏（收藏、健康检测、刷新）、全局搜索、语音包网格
 */
@Composable
fun VoicePackListScreen(
    onPackClick: (String) -> Unit,
    onNavigateToFavorites: () -> Unit,
    onBackClick: (() -> Unit)?
) {
    val context = LocalContext.current
    // The factory lambda runs only when the current ViewModelStoreOwner holds no
    // VoicePackViewModel yet, so one repository is built per store, not per recomposition.
    val viewModel: VoicePackViewModel = viewModel { VoicePackViewModel(VoicePackRepository(context)) }
    val uiState by viewModel.uiState.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()
    val stats by viewModel.stats.collectAsState()
    var searchQuery by rememberSaveable { mutableStateOf("") }

    // Dialog state is plain remember, not saved; a null healthMessage or diagnostics means that
    // check is still running.
    var showHealthDialog by remember { mutableStateOf(false) }
    var healthMessage by remember { mutableStateOf<String?>(null) }
    var diagnostics by remember { mutableStateOf<DiagnosticsResult?>(null) }

    // 搜索结果的试听播放器，离开页面时释放
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val setMediaPlayer = remember { MediaPlayerStateSetter(mediaPlayerState) }
    DisposableEffect(Unit) { MediaPlayerDisposeEffect(mediaPlayerState) }

    // Each change of searchQuery cancels the previous effect, so typing "abc" quickly searches
    // once, 300 ms after the last key; a blank query skips the delay, so clearing resets results
    // at once.
    LaunchedEffect(searchQuery) {
        if (searchQuery.isNotBlank()) delay(300)
        viewModel.searchVoiceFiles(searchQuery)
    }

    // Acts as a toggle: wasPlaying is read before the state is cleared, so tapping the playing
    // item only stops it, while tapping another item stops the current one and starts the new one.
    val onSearchPlay: (VoiceSearchItem) -> Unit = { item ->
        val wasPlaying = uiState.currentPlayingFile == item.file_name
        mediaPlayerState.value?.release()
        setMediaPlayer(null)
        viewModel.setCurrentPlayingFile(null)
        setAudioFocusNotMe(context, false)
        if (!wasPlaying) {
            // onStart marks the file as playing only once playback begins; onEnd always releases
            // its own player but clears shared state only if that player is still current, so a
            // late end from a replaced player cannot wipe the newer one's state.
            setMediaPlayer(
                startVoicePlayback(
                    context,
                    viewModel.getStreamUrl(item.pack_name, item.file_name),
                    onStart = { viewModel.setCurrentPlayingFile(item.file_name) },
                    onEnd = { player ->
                        player.release()
                        if (mediaPlayerState.value === player) {
                            setMediaPlayer(null)
                            viewModel.setCurrentPlayingFile(null)
                        }
                    }
                )
            )
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Both results are reset to null before the two checks start, so a second tap shows
        // placeholders again rather than stale output; the boolean passed to the healthCheck
        // callback is ignored.
        VoicePackTopAppBar(
            showBackButton = onBackClick != null,
            onBackClick = onBackClick,
            onNavigateToFavorites = onNavigateToFavorites,
            onHealthCheck = {
                showHealthDialog = true
                healthMessage = null
                diagnostics = null
                viewModel.healthCheck { _, message -> healthMessage = message }
                viewModel.runNetworkDiagnostics(context) { diagnostics = it }
            },
            onRefresh = viewModel::refresh,
            isLoading = uiState.isLoading
        )

        // Writing searchQuery here is what restarts the debounce effect above.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("搜索语音...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    // The clear button gets the query setter and is shown only while the field has
                    // text.
                    ClearSearchButton { searchQuery = it }
                }
            },
            singleLine = true
        )

        // The stats line is hidden until stats holds a value.
        stats?.let {
            Text(
                text = "共 ${it.total_packs} 个语音包 · ${it.total_files} 个语音",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                fontSize = 12.sp,
                color = Color.Gray
            )
        }

        val error = uiState.error
        // Branch order matters: any non-blank query shows search output even when packs failed to
        // load; the spinner and full-screen error apply only while no packs exist, and with packs
        // loaded an error becomes a slim row above the grid so the old packs stay visible.
        when {
            searchQuery.isNotBlank() -> {
                if (isSearching) {
                    LoadingBox()
                } else if (searchResults.isEmpty()) {
                    CenterText("没有找到相关语音")
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // isPlaying compares file_name alone, so two results with the same file
                        // name in different packs both show as playing.
                        items(searchResults.size) { index ->
                            val item = searchResults[index]
                            SearchResultItem(
                                item = item,
                                isPlaying = uiState.currentPlayingFile == item.file_name,
                                onPlayClick = { onSearchPlay(item) }
                            )
                        }
                    }
                }
            }
            // A refresh while packs are already present skips this spinner and keeps the grid on
            // screen.
            uiState.voicePacks.isEmpty() && uiState.isLoading -> LoadingBox()
            uiState.voicePacks.isEmpty() && error != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(text = error, color = Color(0xFF666666), fontSize = 14.sp)
                    Button(
                        onClick = { viewModel.loadVoicePacks() },
                        modifier = Modifier.padding(top = 16.dp),
                        content = VoicePackListButtonLabels.retryLabel
                    )
                }
            }
            // Reached when loading has finished with no error and no packs.
            uiState.voicePacks.isEmpty() -> CenterText("暂无语音包")
            else -> {
                if (error != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = error, modifier = Modifier.weight(1f), color = Color(0xFFE53935), fontSize = 12.sp)
                        Button(
                            onClick = { viewModel.loadVoicePacks() },
                            content = VoicePackListButtonLabels.errorRowRetryLabel
                        )
                    }
                }
                val packs = uiState.voicePacks
                // GridCells.Fixed(2) always gives two columns whatever the screen width.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Pack names serve as item keys, and Compose rejects duplicate keys, so names
                    // must be unique within the list.
                    items(packs.size, key = { packs[it].name }) { index ->
                        VoicePackContentItemContent(this, index, packs, onPackClick)
                    }
                }
            }
        }
    }

    if (showHealthDialog) {
        AlertDialog(
            onDismissRequest = { showHealthDialog = false },
            confirmButton = {
                TextButton(onClick = { showHealthDialog = false }) { Text("确定") }
            },
            title = { Text("健康检测") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The server message and the diagnostics fill in independently, in whatever
                    // order they return.
                    Text(healthMessage ?: "正在检查服务器...")
                    val result = diagnostics
                    if (result == null) {
                        Text("正在进行网络诊断...", color = Color.Gray)
                    } else {
                        // Each test shows as a green ✓ line or a red ✗ line with its name and
                        // message, followed by the summary.
                        result.tests.forEach { test ->
                            Text(
                                text = "${if (test.success) "✓" else "✗"} ${test.name}: ${test.message}",
                                fontSize = 13.sp,
                                color = if (test.success) Color(0xFF2E7D32) else Color(0xFFE53935)
                            )
                        }
                        Text(result.summary, fontSize = 13.sp)
                    }
                    // Cache stats are read again on every recomposition of the dialog, not once
                    // when it opens.
                    Text(VoicePackCacheInitializer.getCacheStats(context), fontSize = 12.sp, color = Color.Gray)
                }
            }
        )
    }
}

/**
 * Full-size centered spinner, used both while searching and on the first load.
 */
@Composable
private fun LoadingBox() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Color(0xFF4A90E2))
    }
}

/**
 * Full-size centered gray message, used for empty search results and for an empty pack list.
 */
@Composable
private fun CenterText(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = Color.Gray)
    }
}
