package com.example.zuizhongban.voice

/**
 * 语音文件信息
 */
data class VoiceFile(
    val name: String,
    val path: String,
    val size: Long,
    val url: String,
    val stream_url: String
)
