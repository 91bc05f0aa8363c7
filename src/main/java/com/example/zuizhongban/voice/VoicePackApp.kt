/*
 * Hosts navigation between the voice pack list, a pack's detail page and the favourites page
 * inside a Scaffold, starting at the list. The bottom bar appears only when at least one of the
 * three main-screen callbacks is passed, and its voice pack tab pops back to the list. onClose is
 * handed to the list as its back action and is also wrapped into the favourites destination.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * 语音包应用：列表 → 详情 / 收藏。onClose 为空时列表页没有返回按钮；
 * 传入任一主界面页签回调时显示底部导航
 */
@Composable
fun VoicePackApp(
    onClose: (() -> Unit)? = null,
    onNavigateToMain: (() -> Unit)? = null,
    onNavigateToTutorial: (() -> Unit)? = null,
    onNavigateToProfile: (() -> Unit)? = null
) {
    val navController = rememberNavController()
    // The lambda calls onClose only if it is non-null, so when onClose is null the favourites
    // destination gets a no-op. It is remembered with navController and onClose as keys.
    val favoriteDestination = remember(navController, onClose) {
        VoicePackFavoriteDestination(navController) { onClose?.invoke() }
    }
    // A single non-null callback is enough to show the bar. Tabs whose callback is null are still
    // passed on to BottomNavigationBar as null.
    val showBottomBar = onNavigateToMain != null || onNavigateToTutorial != null || onNavigateToProfile != null

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The voice pack tab pops back to the list without removing it, so from the detail
                // or favourites page it returns to the list. If the list route is not on the back
                // stack, popBackStack does nothing.
                BottomNavigationBar(
                    onNavigateToMain = onNavigateToMain,
                    onNavigateToVoicePack = { navController.popBackStack(ROUTE_VOICE_PACKS, inclusive = false) },
                    onNavigateToTutorial = onNavigateToTutorial,
                    onNavigateToProfile = onNavigateToProfile
                )
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = ROUTE_VOICE_PACKS,
            modifier = Modifier.padding(padding)
        ) {
            // Tapping a pack navigates to the route built by voiceDetailRoute, and the favourites
            // entry navigates to ROUTE_FAVORITES.
            composable(ROUTE_VOICE_PACKS) {
                VoicePackListScreen(
                    onPackClick = { packName -> navController.navigate(voiceDetailRoute(packName)) },
                    onNavigateToFavorites = { navController.navigate(ROUTE_FAVORITES) },
                    onBackClick = onClose
                )
            }
            // packName is declared as a string argument of this route. VoiceDetailRouteContent
            // receives the nav controller and the back stack entry that holds it.
            composable(
                ROUTE_VOICE_DETAIL,
                arguments = listOf(navArgument("packName") { type = NavType.StringType })
            ) { backStackEntry ->
                VoiceDetailRouteContent(navController, backStackEntry)
            }
            // The destination is called with the composable's content scope as its receiver,
            // followed by the back stack entry.
            composable(ROUTE_FAVORITES) { backStackEntry ->
                favoriteDestination(this, backStackEntry)
            }
        }
    }
}
