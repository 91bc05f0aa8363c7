/*
 * Draws a four-tab Material 3 bottom bar with the voice-pack tab fixed as selected; each tab hands
 * its click to one of four nullable navigation callbacks through a remembered click object.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * 与主界面一致的底部导航（首页 / 教程 / 语音包 / 我的），当前为语音包
 */
@Composable
fun BottomNavigationBar(
    onNavigateToMain: (() -> Unit)?,
    onNavigateToVoicePack: (() -> Unit)?,
    onNavigateToTutorial: (() -> Unit)?,
    onNavigateToProfile: (() -> Unit)?
) {
    // The white container is fixed and does not follow the theme.
    NavigationBar(containerColor = Color.White) {
        NavigationBarItem(
            selected = false,
            onClick = remember(onNavigateToMain) { BottomNavigationBarNavigateToMain(onNavigateToMain) },
            icon = { Icon(Icons.Default.Home, contentDescription = null) },
            label = { Text("首页") }
        )
        NavigationBarItem(
            selected = false,
            onClick = remember(onNavigateToTutorial) { BottomNavigationBarNavigateToTutorial(onNavigateToTutorial) },
            icon = { Icon(Icons.Default.MenuBook, contentDescription = null) },
            label = { Text("教程") }
        )
        // The only item with selected set to true, so this bar always highlights the voice-pack
        // tab, whichever screen hosts it.
        NavigationBarItem(
            selected = true,
            onClick = remember(onNavigateToVoicePack) { BottomNavigationBarNavigateToVoicePack(onNavigateToVoicePack) },
            icon = { Icon(Icons.Default.LibraryMusic, contentDescription = null) },
            label = { Text("语音包") }
        )
        NavigationBarItem(
            selected = false,
            onClick = remember(onNavigateToProfile) { BottomNavigationBarNavigateToProfile(onNavigateToProfile) },
            icon = { Icon(Icons.Default.Person, contentDescription = null) },
            label = { Text("我的") }
        )
    }
}
