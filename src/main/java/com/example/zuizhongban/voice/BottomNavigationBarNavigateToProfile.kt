/*
 * Function object that runs the optional profile-navigation callback, doing nothing when it is
 * null.
 */
package com.example.zuizhongban.voice

class BottomNavigationBarNavigateToProfile(
    private val onNavigateToProfile: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onNavigateToProfile?.invoke()
    }
}
