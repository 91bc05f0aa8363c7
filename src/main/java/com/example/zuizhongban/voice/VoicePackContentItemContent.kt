/*
 * Composable grid cell that casts the element at index to VoicePack and draws it as a card;
 * clicking the card reports the pack's name.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
fun VoicePackContentItemContent(
    scope: LazyGridItemScope,
    index: Int,
    items: List<*>,
    onPackClick: (String) -> Unit
) {
    val pack = items[index] as VoicePack
    VoicePackCard(
        pack = pack,
        onClick = VoicePackContentPackClickAction(onPackClick, pack)
    )
}
