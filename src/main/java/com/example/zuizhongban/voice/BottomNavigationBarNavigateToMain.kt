/*
 * Function object that runs the optional main-navigation callback, doing nothing when it is null.
 */
package com.example.zuizhongban.voice

class BottomNavigationBarNavigateToMain(
    private val onNavigateToMain: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onNavigateToMain?.invoke()
    }
}
