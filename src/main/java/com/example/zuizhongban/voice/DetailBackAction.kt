/*
 * Function object that pops the navigation back stack once when invoked.
 */
package com.example.zuizhongban.voice

import androidx.navigation.NavHostController

class DetailBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
