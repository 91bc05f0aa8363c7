/*
 * Supplies VoiceDetailViewModel instances built from the held repository and favorite manager;
 * create ignores the requested class and casts unchecked to T.
 */
package com.example.zuizhongban.voice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class VoiceDetailViewModelFactory(
    private val repository: VoicePackRepository,
    private val favoriteManager: FavoriteManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return VoiceDetailViewModel(repository, favoriteManager) as T
    }
}
