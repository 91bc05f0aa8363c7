package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal val VoicePackFavoritesIcon: @Composable () -> Unit =
    @Composable
    {
        // Icons.Default resolves to Icons.Filled, so this draws the filled heart; unlike the other
        // icons, its tint matches no label.
        val imageVector: ImageVector = Icons.Default.Favorite
        val contentDescription: String = "我的喜欢"
        val tint: Color = Color(4293467747L)
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = tint,
        )
    }
