/*
 * Two public share cards, one for a VoiceFile and one for a FavoriteVoice, draw the same card
 * through the private ShareCardContent and differ only in which field becomes the title.
 * ShareCardContent wraps each caller callback in a remembered action object and wires those
 * objects to the WeChat, QQ and cancel buttons. The card keeps no state of its own, so whether it
 * is shown and what a share does are decided entirely by the caller's callbacks.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 语音文件下方的分享卡片：发到微信或QQ，选完即关闭
 */
@Composable
fun ShareCard(
    voice: VoiceFile,
    onWechatShare: () -> Unit,
    onQQShare: () -> Unit,
    onDismiss: () -> Unit
) {
    // The file's name field becomes the card title, and the three callbacks pass through
    // unchanged.
    ShareCardContent(voice.name, onWechatShare, onQQShare, onDismiss)
}

/**
 * 收藏项下方的分享卡片
 */
@Composable
fun FavoriteShareCard(
    favorite: FavoriteVoice,
    onWechatClick: () -> Unit,
    onQQClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // A FavoriteVoice supplies fileName rather than name for the title, and the rest of the
    // arguments pass straight through.
    ShareCardContent(favorite.fileName, onWechatClick, onQQClick, onDismiss)
}

@Composable
private fun ShareCardContent(
    title: String,
    onWechatClick: () -> Unit,
    onQQClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // Each action is remembered with its callbacks as keys, so it is rebuilt only when one of
    // those callback references changes. A caller that passes a fresh lambda on every
    // recomposition gets a fresh action each time. Both share actions receive onDismiss as well as
    // their own callback.
    val wechatAction = remember(onWechatClick, onDismiss) { ShareCardWechatAction(onWechatClick, onDismiss) }
    val qqAction = remember(onQQClick, onDismiss) { ShareCardQqAction(onQQClick, onDismiss) }
    val dismissAction = remember(onDismiss) { ShareCardDismissAction(onDismiss) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F7FA))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // maxLines = 1 with Ellipsis keeps a long title on a single line, so the button row
            // below stays at a fixed offset.
            Text(
                text = "分享「$title」",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF1A1A1A),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f) on both share buttons splits the width left over after the cancel
                // button equally between them, with 8 dp gaps from spacedBy.
                Button(
                    onClick = wechatAction,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                ) {
                    Text("微信", color = Color.White)
                }
                Button(
                    onClick = qqAction,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF12B7F5))
                ) {
                    Text("QQ", color = Color.White)
                }
                // This button has no weight, so it takes only the width of its text, and the two
                // weighted buttons share the rest of the row.
                TextButton(onClick = dismissAction) {
                    Text("取消", color = Color.Gray)
                }
            }
        }
    }
}
