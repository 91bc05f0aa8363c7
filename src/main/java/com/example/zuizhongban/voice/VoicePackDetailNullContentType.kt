/*
 * A content-type function that gives every voice file a null type.
 */
package com.example.zuizhongban.voice

private object VoicePackDetailNullContentType : (VoiceFile) -> Any? {
    override fun invoke(item: VoiceFile): Any? {
        return null
    }
}
