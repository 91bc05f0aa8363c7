/*
 * Supplies the favorites route's content: it gets a FavoriteManager from the context, builds a
 * FavoriteViewModel through a factory that wraps it, and passes that view model to FavoriteScreen
 * with back and item-click handlers bound to navController.
 */
package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * 收藏页路由内容：用 UI 层工厂基于 FavoriteManager 创建 ViewModel。
 */
class VoicePackFavoriteDestination(
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry
    ) {
        // 在组合中记住 FavoriteManager 实例。
        val context = LocalContext.current
        // Without remember, getInstance would run again on every recomposition.
        val favoriteManager = remember { FavoriteManager.getInstance(context) }
        // The factory is used only when the current ViewModelStoreOwner holds no FavoriteViewModel
        // yet, so recompositions reuse the stored instance.
        val viewModel: FavoriteViewModel = viewModel(
            factory = VoicePackFavoriteViewModelFactory(favoriteManager)
        )

        FavoriteScreen(
            onBackClick = VoicePackFavoriteBackClick(navController, onBackClick),
            viewModel = viewModel,
            onItemClick = VoicePackFavoriteItemClick(navController)
        )
    }
}
