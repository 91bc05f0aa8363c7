/*
 * Dismiss action that hides the permission dialog by setting its shared Compose state to false.
 */
package com.example.zuizhongban.voice

import androidx.compose.runtime.MutableState

class RecordPermissionButtonDismissAction(
    private val showPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPermissionDialog.value = false
    }
}
