package com.example.zuizhongban.voice

/**
 * Every file maps to null, so no file differs by this value.
 */
private object VoicePackDetailItemsDefault5 : (VoiceFile) -> Any? {
    override fun invoke(item: VoiceFile): Any? {
        return null
    }
}
