/*
 * Function object that runs the optional tutorial-navigation callback, doing nothing when it is
 * null.
 */
package com.example.zuizhongban.voice

class BottomNavigationBarNavigateToTutorial(
    private val onNavigateToTutorial: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onNavigateToTutorial?.invoke()
    }
}
