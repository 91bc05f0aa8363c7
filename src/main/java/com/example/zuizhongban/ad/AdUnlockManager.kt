/*
 * Gates a feature behind VIP or admin status, a logged-in user and a rewarded ad offered in a
 * bottom-sheet dialog, and keeps a count of stored unlocks in private SharedPreferences.
 * requireUnlock is the entry point. It runs onUnlocked at once for VIP or admin users, and calls
 * onCancelled with a toast when no user data is present. Otherwise it shows the dialog, subject to
 * a per-feature cooldown. grantUnlock, hasAvailableUnlock and consumeUnlock share one counter key,
 * and grantUnlock also stores the reward time. onUnlocked fires synchronously only on the VIP
 * path; after an ad it fires later on the UI thread.
 */
package com.example.zuizhongban.ad

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.example.zuizhongban.MyApplication
import com.example.zuizhongban.R
import com.example.zuizhongban.activity.BecomeMemberActivity
import com.example.zuizhongban.bean.UserDetaiBean
import com.example.zuizhongban.util.DialogCooldownManager
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object AdUnlockManager {

    /**
     * Preference file and keys read and written by grant, check and consume; changing them orphans
     * counts already stored.
     */
    private const val PREFS_NAME = "ad_unlock_prefs"
    private const val KEY_AVAILABLE_UNLOCKS = "available_unlocks"
    private const val KEY_LAST_REWARD_TIME = "last_reward_timestamp"

    @JvmStatic
    @JvmOverloads
    fun requireUnlock(
        activity: Activity,
        feature: UnlockFeature,
        onUnlocked: () -> Unit,
        onCancelled: (() -> Unit)? = null
    ) {
        (activity.application as? MyApplication)?.initPangleSdkIfNeeded()
        val userInfo = MyApplication.mUserData
        // The VIP check runs before the login check, so VIP and admin users never see the toast or
        // the dialog.
        if (hasVipPrivileges(userInfo)) {
            onUnlocked()
            return
        }

        if (!ensureLoggedIn(activity, userInfo)) {
            onCancelled?.invoke()
            return
        }

        showUnlockDialog(activity, feature, onUnlocked, onCancelled)
    }

    @JvmStatic
    fun hasAvailableUnlock(context: Context): Boolean {
        // A missing key reads as 0, so a fresh install reports no unlock.
        return getPrefs(context).getInt(KEY_AVAILABLE_UNLOCKS, 0) > 0
    }

    @JvmStatic
    fun grantUnlock(context: Context, amount: Int = 1) {
        val prefs = getPrefs(context)
        // Read-then-write: with a stored count of 2 and the default amount of 1, it stores 3.
        val current = prefs.getInt(KEY_AVAILABLE_UNLOCKS, 0)
        prefs.edit()
            .putInt(KEY_AVAILABLE_UNLOCKS, current + amount)
            .putLong(KEY_LAST_REWARD_TIME, System.currentTimeMillis())
            .apply()
    }

    @JvmStatic
    fun consumeUnlockIfAvailable(context: Context): Boolean = consumeUnlock(context)

    private fun consumeUnlock(context: Context): Boolean {
        val prefs = getPrefs(context)
        val current = prefs.getInt(KEY_AVAILABLE_UNLOCKS, 0)
        // The count never goes below zero; at 0 it returns false and writes nothing.
        return if (current > 0) {
            prefs.edit().putInt(KEY_AVAILABLE_UNLOCKS, current - 1).apply()
            true
        } else {
            false
        }
    }

    private fun hasVipPrivileges(userInfo: UserDetaiBean?): Boolean {
        // A null user is treated as non-VIP, which leaves the login check in ensureLoggedIn to
        // reject it.
        if (userInfo == null) return false
        return userInfo.vip == 1 || userInfo.isAdmin
    }

    private fun ensureLoggedIn(context: Context, userInfo: UserDetaiBean?): Boolean {
        if (userInfo != null) return true
        Toast.makeText(context, context.getString(R.string.ad_unlock_login_required), Toast.LENGTH_SHORT).show()
        return false
    }

    private fun showUnlockDialog(
        activity: Activity,
        feature: UnlockFeature,
        onUnlocked: () -> Unit,
        onCancelled: (() -> Unit)?
    ) {
        // The cooldown is tracked per feature, so VOICE_SEND uses "ad_unlock_VOICE_SEND" and never
        // blocks VOICE_PLAY.
        val dialogKey = "ad_unlock_${feature.name}"
        if (!DialogCooldownManager.canShow(activity, dialogKey)) {
            Log.d("AdUnlockManager", "广告解锁弹窗在冷却中，跳过显示")
            onCancelled?.invoke()
            return
        }
        // The dialog is marked shown before it is built, so the cooldown starts even when it is
        // never displayed.
        DialogCooldownManager.markShown(activity, dialogKey)

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ad_unlock, null, false)
        val dialog = Dialog(activity, R.style.ActionSheetDialogStyle)
        dialog.setContentView(view)
        // Taps outside the sheet do not dismiss it, so the outcome comes from one of the buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }

        // Safe calls mean a view missing from the layout just skips that binding.
        view.findViewById<ImageView>(R.id.ivLockIcon)?.setImageResource(R.drawable.ic_ad_unlock_lock)
        view.findViewById<TextView>(R.id.tvUnlockTitle)?.text = activity.getString(getFeatureTitle(feature))
        view.findViewById<TextView>(R.id.tvUnlockDescription)?.text = activity.getString(getFeatureDescription(feature))

        view.findViewById<Button>(R.id.btnWatchAd)?.setOnClickListener {
            dialog.dismiss()
            Toast.makeText(activity, activity.getString(R.string.ad_unlock_loading), Toast.LENGTH_SHORT).show()
            // The success callback is wrapped in runOnUiThread so the toast and onUnlocked run on
            // the main thread whatever thread reports the reward; on failure the error text is
            // shown as a toast.
            PangleRewardAdManager.showRewardAd(activity, {
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.ad_unlock_success_hint), Toast.LENGTH_SHORT).show()
                    onUnlocked()
                }
            }, {
                Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
                onCancelled?.invoke()
            })
        }

        // Opening the membership screen counts as a cancel, so the gated action does not proceed
        // here even if the user buys VIP.
        view.findViewById<Button>(R.id.btnGoVip)?.setOnClickListener {
            dialog.dismiss()
            activity.startActivity(Intent(activity, BecomeMemberActivity::class.java))
            onCancelled?.invoke()
        }

        view.findViewById<View>(R.id.btnCancel)?.setOnClickListener {
            dialog.dismiss()
            onCancelled?.invoke()
        }

        // If the activity is finishing, the dialog is not shown and neither callback fires.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    /**
     * Exhaustive when over UnlockFeature, so a new feature needs an entry here and in
     * getFeatureDescription.
     */
    private fun getFeatureTitle(feature: UnlockFeature): Int = when (feature) {
        UnlockFeature.VOICE_RECORD -> R.string.ad_unlock_title_record
        UnlockFeature.FLOATING_WINDOW -> R.string.ad_unlock_title_floating
        UnlockFeature.VOICE_PLAY -> R.string.ad_unlock_title_voice_play
        UnlockFeature.VOICE_SEND -> R.string.ad_unlock_title_voice_send
    }

    private fun getFeatureDescription(feature: UnlockFeature): Int = when (feature) {
        UnlockFeature.VOICE_RECORD -> R.string.ad_unlock_desc_record
        UnlockFeature.FLOATING_WINDOW -> R.string.ad_unlock_desc_floating
        UnlockFeature.VOICE_PLAY -> R.string.ad_unlock_desc_voice_play
        UnlockFeature.VOICE_SEND -> R.string.ad_unlock_desc_voice_send
    }

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
