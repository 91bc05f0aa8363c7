/*
 * Draws one tappable card for a VoicePack. The card shows a placeholder cover with a music note,
 * the display name, and a line with the file count and the size in MB. The whole card is a single
 * click target through Card's onClick, and it has no other interactive parts.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * 语音包网格中的卡片：封面占位、名称、语音数与大小
 */
@Composable
fun VoicePackCard(pack: VoicePack, onClick: () -> Unit) {
    // Passing onClick to Card makes the entire card clickable and gives it the card's own press
    // feedback.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // aspectRatio(1.4f) sets the height from the width, so a 140 dp wide cover is 100 dp
            // tall. clip comes before background so the fill follows the rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.4f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFE3F2FD)),
                contentAlignment = Alignment.Center
            ) {
                // A null description marks the note as decorative for screen readers, and the name
                // text below carries the meaning.
                Icon(
                    imageVector = Icons.Default.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color(0xFF4A90E2)
                )
            }
            // One line with an ellipsis keeps a long name from adding lines to the card.
            Text(
                text = pack.display_name,
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1A1A1A),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // total_size_mb is printed as given, with one decimal and Locale.US, so 12 files at
            // 3.46 MB show as "12 个语音 · 3.5 MB".
            Text(
                text = "${pack.total_files} 个语音 · " + String.format(Locale.US, "%.1f MB", pack.total_size_mb),
                fontSize = 12.sp,
                color = Color.Gray
            )
        }
    }
}
