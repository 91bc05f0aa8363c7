/*
 * Provides formatFileSize and two row composables. VoiceFileItem is a card with a play/pause
 * button, the name and size, and favourite and share buttons. SearchResultItem is a plain row with
 * play/pause, the file name, and the pack name and size. Both rows take their playing and
 * favourite state from the caller and only report taps, each through a callback wrapped once in a
 * remembered action object.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Sizes of 1048576 bytes and up print in MB, smaller ones in KB, each with one decimal and
 * Locale.US so the separator is a dot. For example, 1536 gives "1.5 KB", 1048576 gives "1.0 MB"
 * and 0 gives "0.0 KB". Just under the threshold, 1048575 rounds to "1024.0 KB".
 */
internal fun formatFileSize(bytes: Long): String =
    if (bytes >= 1024 * 1024) String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    else String.format(Locale.US, "%.1f KB", bytes / 1024.0)

/**
 * 语音文件行：播放/暂停、收藏、分享
 */
@Composable
fun VoiceFileItem(
    voice: VoiceFile,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onPlayClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onShareClick: () -> Unit
) {
    // Each wrapper is keyed on its callback, so it is rebuilt only when the caller passes a
    // different callback instance.
    val playClick = remember(onPlayClick) { VoiceFileItemPlayClick(onPlayClick) }
    val favoriteClick = remember(onFavoriteClick) { VoiceFileItemFavoriteClick(onFavoriteClick) }
    val shareClick = remember(onShareClick) { VoiceFileItemShareClick(onShareClick) }

    // isPlaying tints the whole card background as well as changing the icon, so the playing row
    // stands out in the list.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isPlaying) Color(0xFFE3F2FD) else Color.White
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = playClick) {
                // The icon and its spoken description switch together on isPlaying, so a screen
                // reader hears 暂停 while the file plays and 播放 otherwise.
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    tint = Color(0xFF4A90E2)
                )
            }
            // weight(1f) gives the text column whatever width the three fixed icon buttons leave,
            // so a long name is cut with an ellipsis instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = voice.name,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF1A1A1A),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Size comes from formatFileSize, so it uses the same MB/KB threshold as search
                // results.
                Text(text = formatFileSize(voice.size), fontSize = 12.sp, color = Color.Gray)
            }
            IconButton(onClick = favoriteClick) {
                // isFavorite picks the filled or outline heart and the matching description. The
                // tap only reports through the callback, and the caller must pass the new
                // isFavorite back for the icon to change.
                Icon(
                    imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isFavorite) "取消收藏" else "收藏",
                    tint = Color(0xFFFF6B9D)
                )
            }
            IconButton(onClick = shareClick) {
                Icon(Icons.Default.Share, contentDescription = "分享", tint = Color(0xFF4A90E2))
            }
        }
    }
}

/**
 * 搜索结果行：语音包名 - 文件名，可播放
 */
@Composable
fun SearchResultItem(
    item: VoiceSearchItem,
    isPlaying: Boolean,
    onPlayClick: () -> Unit
) {
    // Search results offer only play/pause, with no favourite or share buttons.
    val playClick = remember(onPlayClick) { SearchResultPlayAction(onPlayClick) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = playClick) {
            Icon(
                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "暂停" else "播放",
                tint = Color(0xFF4A90E2)
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.file_name,
                fontSize = 15.sp,
                color = Color(0xFF1A1A1A),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Joins the pack's display name and the formatted size with a middle dot, giving text
            // such as "packA · 2.5 MB".
            Text(
                text = "${item.pack_display_name} · ${formatFileSize(item.file_size)}",
                fontSize = 12.sp,
                color = Color.Gray
            )
        }
    }
}
