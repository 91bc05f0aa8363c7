/*
 * Stores the favourites heart icon as a composable lambda with no receiver, which an action slot
 * can take.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val VoicePackFavoritesIcon: @Composable () -> Unit =
    @Composable
    {
        // A fixed pink tint sets this icon apart from FocusPrimary.
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = "我的喜欢",
            tint = Color(0xFFE91E63),
        )
    }
