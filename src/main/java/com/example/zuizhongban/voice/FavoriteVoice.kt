/*
 * Holds one favorited voice file: its pack, file location and URLs, when it was favorited, and
 * play statistics that start at zero.
 */
package com.example.zuizhongban.voice

data class FavoriteVoice(
    val id: String,
    val packName: String,
    val packDisplayName: String,
    val fileName: String,
    val filePath: String,
    val fileSize: Long,
    val url: String,
    val streamUrl: String,
    val favoriteTime: Long,
    val playCount: Int = 0,
    val lastPlayTime: Long = 0
)
