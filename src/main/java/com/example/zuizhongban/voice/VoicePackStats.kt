/*
 * Aggregate voice pack figures: pack count, file count, total size in megabytes and recent
 * downloads.
 */
package com.example.zuizhongban.voice

data class VoicePackStats(
    val total_packs: Int,
    val total_files: Int,
    val total_size_mb: Double,
    val recent_downloads: Int
)
