/*
 * Opens the system settings screen for the app's draw-over-other-apps permission, pointing it at
 * this app through a package: URI built from the context's package name.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.content.Intent
import android.net.Uri

class PermissionStatusBannerOverlayAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val intent =
            Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION").apply {
                data = Uri.parse("package:${context.packageName}")
            }
        context.startActivity(intent)
    }
}
