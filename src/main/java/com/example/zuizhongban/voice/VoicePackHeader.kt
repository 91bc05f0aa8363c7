/*
 * Two composables for the voice pack detail screen: a blue header with back button, title, counts
 * and an in-pack search field, and a white summary card with shuffle play and a stop control. The
 * header keeps only the typed text and reports searches upward through onSearchClick. The card
 * reads the playing file from the view model's uiState flow and sends both shuffle and stop
 * through the single onPlay callback. Neither composable holds playback state, so what stop does
 * is up to how onPlay handles the file that is already playing.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * 详情页顶部：返回、语音包名、收藏数与包内搜索（空关键词即清除搜索）
 */
@Composable
fun VoicePackHeader(
    voicePack: VoicePack,
    @Suppress("UNUSED_PARAMETER") repository: VoicePackRepository,
    favoriteCount: Int,
    onBackClick: () -> Unit,
    onSearchClick: (String) -> Unit
) {
    // rememberSaveable keeps the typed text across configuration changes; this state is local, and
    // the caller learns of it only through onSearchClick.
    var query by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF4A90E2))
            .padding(bottom = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back glyph comes from a shared content lambda rather than being built here.
            IconButton(onClick = onBackClick, content = VoiceDetailScreenParts.backIcon)
            Column {
                Text(
                    text = voicePack.display_name,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
                // The file count here comes from the pack's total_files field, while the summary
                // card below counts files.size.
                Text(
                    text = "${voicePack.total_files} 个语音 · 已收藏 $favoriteCount 个",
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.8f)
                )
            }
        }
        // Typing alone never searches; only when the text turns blank (fully deleted, or only
        // spaces like "  ") is onSearchClick("") sent at once, so results reset without pressing
        // search.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                if (it.isBlank()) onSearchClick("")
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            placeholder = { Text("在语音包内搜索...", color = Color.White.copy(alpha = 0.7f)) },
            trailingIcon = {
                IconButton(onClick = { onSearchClick(query) }) {
                    // Both this icon and the keyboard's Search action send query exactly as typed,
                    // untrimmed, so "  a " reaches onSearchClick with its spaces.
                    Icon(Icons.Default.Search, contentDescription = "搜索", tint = Color.White)
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearchClick(query) }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.White.copy(alpha = 0.6f)
            )
        )
    }
}

/**
 * 语音包概况：文件数与大小、随机播放、正在播放的文件（点停止）
 */
@Composable
fun VoicePackDetailHeader(
    voicePack: VoicePack,
    onPlay: (VoiceFile) -> Unit,
    viewModel: VoiceDetailViewModel
) {
    // collectAsState recomposes the card whenever uiState emits, which keeps the playing row in
    // step with the view model.
    val uiState by viewModel.uiState.collectAsState()
    // Matching is by name inside this pack only; if the playing file is from another pack, or no
    // file plays, this is null and the stop row disappears. With duplicate names the first match
    // wins.
    val playingFile = voicePack.files.firstOrNull { it.name == uiState.currentPlayingFile }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Locale.US fixes the decimal separator to a dot on every device, e.g. total_size_mb
            // 12.345 shows as "12.3 MB".
            Text(
                text = "共 ${voicePack.files.size} 个语音 · " +
                    String.format(Locale.US, "%.1f MB", voicePack.total_size_mb),
                fontSize = 14.sp,
                color = Color(0xFF666666)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is disabled for an empty list, and randomOrNull still returns null
                // there, so onPlay never gets called without a file.
                Button(
                    onClick = { voicePack.files.randomOrNull()?.let(onPlay) },
                    enabled = voicePack.files.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4A90E2))
                ) {
                    Icon(Icons.Default.Shuffle, contentDescription = null, tint = Color.White)
                    Text("随机播放", color = Color.White)
                }
                if (playingFile != null) {
                    Text(
                        text = "正在播放：${playingFile.name}",
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        color = Color(0xFF4A90E2),
                        maxLines = 1
                    )
                    // Stop passes the playing file back to onPlay instead of calling a separate
                    // stop action.
                    IconButton(onClick = { onPlay(playingFile) }) {
                        Icon(Icons.Default.Stop, contentDescription = "停止播放", tint = Color(0xFF4A90E2))
                    }
                }
            }
        }
    }
}
