/*
 * Composes the favorites destination: it gets the shared favorite manager, builds the view model
 * from it and passes back and detail navigation callbacks to the screen.
 */
package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.FavoriteRouteContent(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val context = LocalContext.current
    val favoriteManager = FavoriteManager.getInstance(context)
    // viewModel() returns the existing instance for this owner when there is one, so the factory
    // only runs on first creation.
    val viewModel: FavoriteViewModel = viewModel(
        factory = FavoriteViewModelFactory(favoriteManager)
    )

    FavoriteScreen(
        onBack = FavoriteScreenBack(navController),
        viewModel = viewModel,
        onNavigateToDetail = FavoriteScreenOpen(navController)
    )
}
