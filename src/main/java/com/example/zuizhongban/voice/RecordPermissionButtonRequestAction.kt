/*
 * Closes the permission dialog and then, only for a FragmentActivity context, asks the system for
 * audio recording, storage read/write and audio-settings permissions.
 */
package com.example.zuizhongban.voice

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

class RecordPermissionButtonRequestAction(
    private val context: Context,
    private val showPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPermissionDialog.value = false

        // Permission requests are only possible from a FragmentActivity context
        if (context is FragmentActivity) {
            // Request code 123 identifies this request in the activity's permission result
            // callback; the dialog is already hidden even when no request is made.
            ActivityCompat.requestPermissions(context, arrayOf(
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS
            ), 123)
        }
    }
}
