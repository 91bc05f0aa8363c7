/*
 * Draws a Check icon in the surrounding content color; the null description marks it as decorative
 * for accessibility.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private object FavoriteScreenCheckIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Check, null)
    }
}
