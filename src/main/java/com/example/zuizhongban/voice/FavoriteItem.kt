/*
 * Stateless Compose pieces for the favourites list: a row for one favourite, a three-figure
 * summary card, and a clickable header for a pack group. Each takes plain values and callbacks;
 * the caller owns all state, including which item plays and which are batch-selected, and reacts
 * to the callbacks.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 收藏行：批量模式下带勾选框；心形按钮取消收藏
 */
@Composable
fun FavoriteItem(
    favorite: FavoriteVoice,
    isPlaying: Boolean,
    isBatchSelected: Boolean,
    showBatchActions: Boolean,
    onPlayClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onShareClick: () -> Unit,
    onBatchToggle: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isPlaying) Color(0xFF2A2A3E) else Color(0xFF222222)
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBatchActions) {
                // The new checked value is ignored; the box only mirrors isBatchSelected, so it
                // stays unchanged until the caller flips that flag.
                Checkbox(checked = isBatchSelected, onCheckedChange = { onBatchToggle() })
            }
            // One click callback for both states; the caller decides whether a click means play or
            // stop.
            IconButton(onClick = onPlayClick) {
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    tint = Color(0xFF00FF88)
                )
            }
            // weight(1f) takes the width left after the fixed buttons, so long names are cut with
            // an ellipsis instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = favorite.fileName,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "${favorite.packDisplayName} · 播放${favorite.playCount}次",
                    fontSize = 12.sp,
                    color = Color.Gray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(onClick = onFavoriteClick) {
                // Always a filled heart because every row here is already a favourite; the click
                // is the un-favourite action.
                Icon(Icons.Default.Favorite, contentDescription = "取消收藏", tint = Color(0xFFFF6B6B))
            }
            IconButton(onClick = onShareClick) {
                Icon(Icons.Default.Share, contentDescription = "分享", tint = Color.White)
            }
        }
    }
}

/**
 * 收藏统计：总数、涉及的语音包数、近7天新增
 */
@Composable
fun FavoriteStatsCard(stats: FavoriteStats) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF222222))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Three cells spaced evenly; the values come straight from FavoriteStats without
            // formatting.
            FavoriteStatValue("收藏总数", stats.totalFavorites)
            FavoriteStatValue("语音包", stats.totalPacksWithFavorites)
            FavoriteStatValue("本周新增", stats.recentlyAdded)
        }
    }
}

@Composable
private fun FavoriteStatValue(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Plain Int.toString, so large counts are shown in full, for example 1200 as "1200".
        Text(text = value.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF00FF88))
        Text(text = label, fontSize = 12.sp, color = Color.Gray)
    }
}

/**
 * 按语音包分组时的组标题，点击打开该语音包
 */
@Composable
fun PackGroupHeader(packDisplayName: String, count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "$packDisplayName ($count)",
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
        Icon(Icons.Default.ChevronRight, contentDescription = "打开语音包", tint = Color.Gray)
    }
}
