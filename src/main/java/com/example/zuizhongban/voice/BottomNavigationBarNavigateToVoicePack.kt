/*
 * Function object that runs the optional voice-pack navigation callback, doing nothing when it is
 * null.
 */
package com.example.zuizhongban.voice

class BottomNavigationBarNavigateToVoicePack(
    private val onNavigateToVoicePack: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onNavigateToVoicePack?.invoke()
    }
}
