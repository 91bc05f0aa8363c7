package com.example.zuizhongban.voice

/**
 * 声音包详情响应
 */
data class VoicePackDetailResponse(
    val success: Boolean,
    val data: VoicePack? = null,
    val error: String? = null
)
