/*
 * Pairs the voice search hits with a count that is stored separately from the list.
 */
package com.example.zuizhongban.voice

data class VoiceSearchResult(
    val data: List<VoiceSearchItem>,
    val count: Int
)
