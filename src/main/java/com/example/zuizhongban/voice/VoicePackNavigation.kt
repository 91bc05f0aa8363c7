/*
 * Holds the navigation routes and small callable objects the favorites screen uses to go back,
 * open a pack's detail page and build its view model.
 */
package com.example.zuizhongban.voice

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController

// 导航路由
internal const val ROUTE_VOICE_PACKS = "voice_packs"
/**
 * The {packName} placeholder is filled by voiceDetailRoute, which encodes the name so "a b/c"
 * becomes "a%20b%2Fc" and stays a single path segment.
 */
internal const val ROUTE_VOICE_DETAIL = "voice_detail/{packName}"
internal const val ROUTE_FAVORITES = "favorites"

internal fun voiceDetailRoute(packName: String): String = "voice_detail/${Uri.encode(packName)}"

/**
 * 收藏页返回：弹出一页；没有可弹出的页面时交给 onBackClick
 */
class VoicePackFavoriteBackClick(
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // popBackStack returns false when there is nothing to pop, so only then does control pass
        // to onBackClick.
        if (!navController.popBackStack()) {
            onBackClick()
        }
    }
}

/**
 * 收藏页点击语音包：打开该语音包的详情页
 */
class VoicePackFavoriteItemClick(
    private val navController: NavHostController
) : (String) -> Unit {
    override fun invoke(packName: String) {
        navController.navigate(voiceDetailRoute(packName))
    }
}

class VoicePackFavoriteViewModelFactory(
    private val favoriteManager: FavoriteManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Whatever class is requested, this returns a FavoriteViewModel built on the given
        // manager.
        return FavoriteViewModel(favoriteManager) as T
    }
}

// 同一角色的旧名字
typealias FavoriteScreenBack = DetailBackAction
typealias FavoriteScreenOpen = VoicePackFavoriteItemClick
typealias FavoriteViewModelFactory = VoicePackFavoriteViewModelFactory
