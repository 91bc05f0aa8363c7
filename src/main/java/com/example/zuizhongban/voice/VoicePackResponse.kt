/*
 * Response with a success flag and voice packs; timestamp defaults to 0 and cached to false.
 */
package com.example.zuizhongban.voice

data class VoicePackResponse(
    val success: Boolean,
    val data: List<VoicePack>,
    val timestamp: Long = 0,
    val cached: Boolean = false
)
