/*
 * Holds summary counts for favorites; each count defaults to zero and the most-played id to null.
 */
package com.example.zuizhongban.voice

data class FavoriteStats(
    val totalFavorites: Int = 0,
    val totalPacksWithFavorites: Int = 0,
    val recentlyAdded: Int = 0,
    val mostPlayedId: String? = null
)
