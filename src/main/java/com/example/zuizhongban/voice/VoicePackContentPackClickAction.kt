/*
 * Click action that passes the captured pack's name to the supplied click callback.
 */
package com.example.zuizhongban.voice

class VoicePackContentPackClickAction(
    private val onPackClick: (String) -> Unit,
    private val pack: VoicePack
) : () -> Unit {
    override fun invoke() {
        onPackClick(pack.name)
    }
}
