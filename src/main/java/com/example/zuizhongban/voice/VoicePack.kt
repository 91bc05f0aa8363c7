package com.example.zuizhongban.voice

/**
 * 声音包数据类
 */
data class VoicePack(
    val name: String,
    val display_name: String,
    val cover_image: CoverImage? = null,
    val files: List<VoiceFile> = emptyList(),
    val total_files: Int = 0,
    val total_size: Long = 0,
    val total_size_mb: Double = 0.0
)
