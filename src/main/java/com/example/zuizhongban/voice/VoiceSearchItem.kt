/*
 * One search hit: a voice file with its pack, optional cover defaulting to null, size, path, and
 * download and stream URLs.
 */
package com.example.zuizhongban.voice

data class VoiceSearchItem(
    val pack_name: String,
    val pack_display_name: String,
    val pack_cover: CoverImage? = null,
    val file_name: String,
    val file_path: String,
    val file_size: Long,
    val download_url: String,
    val stream_url: String
)
