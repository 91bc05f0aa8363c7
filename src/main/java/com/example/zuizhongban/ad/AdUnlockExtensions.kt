package com.example.zuizhongban.ad

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Convenience helpers for requiring unlock before executing features.
 */
fun Context.ensureAdUnlock(feature: UnlockFeature): Boolean {
    val activity = findActivityInternal() ?: return true
    if (AdUnlockManager.consumeUnlockIfAvailable(activity)) {
        return true
    }
    var allowed = false
    // Only set synchronously when the user already has VIP privileges
    AdUnlockManager.requireUnlock(activity, feature, {
        allowed = true
    })
    return allowed
}

private fun Context.findActivityInternal(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) {
            return current
        }
        current = current.baseContext
    }
    return current as? Activity
}
