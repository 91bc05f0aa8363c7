/*
 * Builds the voice pack page header: VoicePackTitle draws a blue music note beside a bold title,
 * and VoicePackTopAppBar puts that title into a Material 3 top app bar. The bar keeps no state of
 * its own. Each button appears only when its callback is passed, and the caller sets whether the
 * back button shows through showBackButton and whether refresh is enabled through isLoading.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 语音包标题区域
 * 显示音符图标和页面标题
 */
@Composable
fun VoicePackTitle() {
    // The 8dp gap separates icon and text, and vertical centering lines the 24dp icon up with the
    // 22sp title text.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the title text next to it.
        Icon(
            imageVector = Icons.Default.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF4A90E2)
        )

        Text(
            text = "语音包",
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp,
            color = Color(0xFF1A1A1A),
            letterSpacing = 0.5.sp
        )
    }
}

/**
 * 语音包页面的自定义标题栏
 * 样式:
 * - 左侧：可选的返回按钮和页面标题
 * - 右侧：VIP状态指示器、收藏、健康检测和刷新按钮
 */
@Composable
fun VoicePackTopAppBar(
    showBackButton: Boolean = false,
    onBackClick: (() -> Unit)? = null,
    onNavigateToFavorites: (() -> Unit)? = null,
    onHealthCheck: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    isLoading: Boolean = false
) {
    // A transparent container lets the parent screen's own background show through, instead of the
    // bar's default container color.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent
    )

    TopAppBar(
        title = { VoicePackTitle() },
        navigationIcon = {
            if (showBackButton) {
                // Both conditions are needed: if showBackButton is true but onBackClick is null,
                // the navigation slot stays empty.
                onBackClick?.let { backClick ->
                    IconButton(onClick = backClick) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "返回",
                            tint = FocusPrimary
                        )
                    }
                }
            }
        },
        actions = {
            // VIP状态指示器
            VipStatusIndicator()

            Spacer(modifier = Modifier.width(8.dp))

            // 收藏按钮
            onNavigateToFavorites?.let { navigateToFavorites ->
                IconButton(onClick = navigateToFavorites) {
                    // The buttons follow the indicator and 8dp spacer in a fixed order: favorites,
                    // health check, refresh. A null callback removes its button entirely rather
                    // than disabling it.
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = "查看收藏",
                        tint = Color(0xFFFF6B9D)
                    )
                }
            }

            // 健康检测按钮
            onHealthCheck?.let { healthCheck ->
                IconButton(onClick = healthCheck) {
                    Icon(
                        imageVector = Icons.Default.HealthAndSafety,
                        contentDescription = "健康检测",
                        tint = Color(0xFF2196F3)
                    )
                }
            }

            onRefresh?.let { refresh ->
                IconButton(
                    onClick = refresh,
                    enabled = !isLoading
                ) {
                    // With no explicit tint, the icon takes the IconButton content color, which
                    // dims while isLoading disables the button.
                    Icon(Icons.Default.Refresh, "刷新")
                }
            }
        },
        colors = colors,
    )
}
