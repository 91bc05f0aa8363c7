/*
 * Composes the voice pack detail destination: it reads the pack name from the route arguments,
 * builds the view model's dependencies and shows the detail screen with a back action that pops
 * the stack.
 */
package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.VoiceDetailRouteContent(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // A missing arguments bundle or missing key yields an empty pack name rather than null.
    val packName = backStackEntry.arguments?.getString("packName") ?: ""
    val context = LocalContext.current
    // Repository is created once per composition of this destination
    val repository = remember { VoicePackRepository(context) }
    val favoriteManager = FavoriteManager.getInstance(context)

    // The factory is used only when no instance exists yet for this owner.
    val viewModel: VoiceDetailViewModel = viewModel(
        factory = VoiceDetailViewModelFactory(repository, favoriteManager)
    )

    VoiceDetailScreenV2(
        packName = packName,
        onBack = DetailBackAction(navController),
        viewModel = viewModel
    )
}
