/*
 * Compares a remote version JSON against BuildConfig.VERSION_CODE, then either opens
 * ForceUpdateActivity, shows an optional update dialog at most once a day, or reports the result
 * to a manual caller. Both entry points go through fetchVersionInfo, which sends an asynchronous
 * OkHttp request and passes a parsed VersionInfo or an error to lambdas running on OkHttp's
 * callback thread, so UI work is posted with runOnUiThread. Per-day state is stored through
 * SharePreferenceUtils under keys built from today's date. The volatile dialogShowing flag stops a
 * second automatic check from stacking a dialog, and the optional after Runnable continues the
 * startup chain once the update flow ends.
 */
package com.example.zuizhongban.update

import com.example.zuizhongban.BuildConfig
import com.example.zuizhongban.Constants
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.example.zuizhongban.R
import com.example.zuizhongban.util.SharePreferenceUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 统一更新管理器：版本检查 + 自动弹窗 + 手动检查。
 */
object AppUpdateManager {

    private const val TAG = "AppUpdate"
    /**
     * Read through a getter, so Constants.host is applied on every fetch rather than once when the
     * object is initialised.
     */
    private val VERSION_INFO_URL: String
        get() = Constants.host("http://update.example/changevoice/version.json")
    /**
     * Both prefixes get today's yyyy-MM-dd date appended by snoozeKey and dailyShownKey, so each
     * calendar day starts with fresh keys and earlier days' flags are never read again.
     */
    private const val PREF_SNOOZE_PREFIX = "update_popup_snooze"
    private const val PREF_DAILY_SHOWN_PREFIX = "update_popup_daily_shown"
    /**
     * One client is shared by every check; the 10-second connect and read limits make a stalled
     * server end in onFailure, which becomes onError.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Set in showDialog and cleared only in the dialog's dismiss listener; it is volatile because
     * maybeShowUpdateDialog reads it before any thread switch while the UI thread writes it.
     */
    @Volatile
    private var dialogShowing = false

    /**
     * In checkUpdateManually, versionInfo is null only after a failed fetch, and hasUpdate is then
     * false.
     */
    interface UpdateCheckCallback {
        fun onResult(hasUpdate: Boolean, versionInfo: VersionInfo?)
    }

    /**
     * Fields mirror the JSON keys read in parseVersionInfo; a missing or null key gives 0, an
     * empty string or false.
     */
    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val updateLog: String,
        val forceUpdate: Boolean
    )

    /**
     * Removes only today's shown flag so the dialog can appear again the same day, while the
     * snooze flag stays, so a user who ticked the checkbox is still not prompted.
     */
    @JvmStatic
    fun clearDailyShownOnLogin(context: Context) {
        val today = getTodayDate()
        val key = dailyShownKey(today)
        SharePreferenceUtils.remove(context, key)
        Log.d(TAG, "[更新弹窗] 用户登录，已清除每日弹窗标记: $key")
    }

    @JvmStatic
    fun maybeShowUpdateDialog(activity: Activity, after: Runnable? = null) {
        // 版本信息在 OkHttp 线程返回; 下一步 (VIP 弹窗) 要在主线程开始
        val after = after?.let { next -> Runnable { activity.runOnUiThread(next) } }
        // Every later after?.run() calls this wrapper, so the caller's Runnable reaches the UI
        // thread whether it is run from the OkHttp callback or from the dismiss listener.
        Log.d(TAG, "[更新弹窗] ========== 开始检测 ==========")
        Log.d(TAG, "[更新弹窗] 当前版本: 1.5.5 (109)")

        // A dialog that is already visible runs its own after when it is dismissed; this call runs
        // its after at once so that its own chain does not stall.
        if (dialogShowing) {
            Log.d(TAG, "[更新弹窗] 跳过: 弹窗正在显示中")
            after?.run()
            return
        }

        // The lambdas below run on OkHttp's background thread, so the preference reads happen
        // there, and only the activity launch and the dialog are posted to the UI thread.
        fetchVersionInfo(
            onSuccess = { info ->
                Log.d(TAG, "[更新弹窗] 服务端返回: versionCode=${info.versionCode}, versionName=${info.versionName}, forceUpdate=${info.forceUpdate}")

                if (info.versionCode > BuildConfig.VERSION_CODE) {
                    Log.d(TAG, "[更新弹窗] 发现新版本")

                    // The forced branch skips the daily and snooze checks, so ForceUpdateActivity
                    // opens on every check for as long as the server's versionCode is higher.
                    if (info.forceUpdate) {
                        Log.d(TAG, "[更新弹窗] 强制更新模式，跳转到强制更新界面")
                        activity.runOnUiThread {
                            ForceUpdateActivity.start(
                                activity,
                                info.versionName,
                                info.updateLog,
                                info.downloadUrl
                            )
                        }
                    } else {
                        val today = getTodayDate()
                        val dailyShownKey = dailyShownKey(today)
                        // The as? Boolean ?: false cast treats a missing or non-Boolean stored
                        // value as not shown.
                        val hasDailyShown = SharePreferenceUtils.get(activity, dailyShownKey, false) as? Boolean ?: false
                        // The daily-shown flag is checked before the snooze flag; both end the
                        // flow the same way, running after and returning only from the success
                        // lambda.
                        if (hasDailyShown) {
                            Log.d(TAG, "[更新弹窗] 跳过: 今日已弹窗（每日只弹一次）")
                            after?.run()
                            return@fetchVersionInfo
                        }

                        val snoozeKey = snoozeKey(today)
                        val isSnoozed = SharePreferenceUtils.get(activity, snoozeKey, false) as? Boolean ?: false
                        if (isSnoozed) {
                            Log.d(TAG, "[更新弹窗] 跳过: 用户勾选了今日不再弹出")
                            after?.run()
                            return@fetchVersionInfo
                        }

                        Log.d(TAG, "[更新弹窗] 非强制更新，准备显示弹窗")
                        // From here showDialog owns after: it runs it on dismiss, or at once if
                        // the activity is finishing.
                        activity.runOnUiThread { showDialog(activity, info, after) }
                    }
                } else {
                    // An equal code lands here too, e.g. server 5 against a build of 5, since only
                    // a strictly greater code counts as new.
                    Log.d(TAG, "[更新弹窗] 当前已是最新版本")
                    after?.run()
                }
            },
            onError = { err ->
                Log.e(TAG, "[更新弹窗] 获取版本信息失败: ${err.message}", err)
                after?.run()
            }
        )
    }

    /**
     * Unlike the automatic path, ignores the daily and snooze flags and shows no UI; the callback
     * runs on the UI thread only when context is an Activity, otherwise on OkHttp's thread.
     */
    @JvmStatic
    fun checkUpdateManually(context: Context, callback: UpdateCheckCallback) {
        fetchVersionInfo(
            onSuccess = { info ->
                val hasNewVersion = info.versionCode > BuildConfig.VERSION_CODE
                if (context is Activity) {
                    context.runOnUiThread {
                        callback.onResult(hasNewVersion, info)
                    }
                } else {
                    callback.onResult(hasNewVersion, info)
                }
            },
            onError = { err ->
                Log.e(TAG, "[更新检查] 获取版本信息失败: ${err.message}", err)
                if (context is Activity) {
                    context.runOnUiThread {
                        // A failure is reported as no update with null info, so the caller cannot
                        // tell it apart from an up-to-date result except by the null.
                        callback.onResult(false, null)
                    }
                } else {
                    callback.onResult(false, null)
                }
            }
        )
    }

    /**
     * Must run on the UI thread; dialogShowing is set before the view is built so that the flag
     * covers the dialog's whole lifetime.
     */
    private fun showDialog(activity: Activity, info: VersionInfo, after: Runnable?) {
        // A finishing activity cannot host the dialog, so the chain continues without it and no
        // daily flag is written.
        if (activity.isFinishing) {
            Log.d(TAG, "[更新弹窗] 跳过: activity.isFinishing=true")
            after?.run()
            return
        }

        dialogShowing = true
        val inflater = LayoutInflater.from(activity)
        val dialogView = inflater.inflate(R.layout.dialog_app_update, null)

        val dialog = Dialog(activity, R.style.ActionSheetDialogStyle)
        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(!info.forceUpdate)
        dialog.setCancelable(!info.forceUpdate)

        val window = dialog.window
        window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(android.view.Gravity.CENTER)

        val tvUpdateTitle = dialogView.findViewById<TextView>(R.id.tvUpdateTitle)
        val tvVersionInfo = dialogView.findViewById<TextView>(R.id.tvVersionInfo)
        val tvUpdateLog = dialogView.findViewById<TextView>(R.id.tvUpdateLog)
        val cbNoMoreToday = dialogView.findViewById<CheckBox>(R.id.cbNoMoreToday)
        val btnLater = dialogView.findViewById<Button>(R.id.btnLater)
        val btnUpdate = dialogView.findViewById<Button>(R.id.btnUpdate)

        // 设置标题
        tvUpdateTitle.text = if (info.forceUpdate) "重要更新" else "发现新版本"

        // 设置版本信息
        tvVersionInfo.text = "v${info.versionName} 可用 (当前: v1.5.5)"

        // 设置更新日志
        tvUpdateLog.text = info.updateLog

        // 强制更新模式下隐藏"以后再说"按钮
        if (info.forceUpdate) {
            btnLater.visibility = View.GONE
            cbNoMoreToday.visibility = View.GONE
        }

        // 按钮点击事件
        btnLater.setOnClickListener {
            val today = getTodayDate()
            // The snooze flag is written only if the box is ticked at the moment Later is pressed;
            // dismiss then clears dialogShowing and runs after.
            if (cbNoMoreToday.isChecked) {
                val snoozeKey = snoozeKey(today)
                SharePreferenceUtils.put(activity, snoozeKey, true)
            }
            dialog.dismiss()
        }

        btnUpdate.setOnClickListener {
            // From Android O the app needs the per-app permission to install unknown apps; without
            // it the click opens that settings screen and returns with the dialog still open, so
            // the user can press again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    Toast.makeText(activity, "请允许安装未知来源应用", Toast.LENGTH_SHORT).show()
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:${activity.packageName}"))
                    activity.startActivity(intent)
                    return@setOnClickListener
                }
            }
            Toast.makeText(activity, "开始下载更新...", Toast.LENGTH_SHORT).show()
            ApkDownloadManager.downloadApk(activity, info.downloadUrl, info.versionName, null)
            
            // 强制更新模式下点击立即更新后不关闭弹窗
            if (!info.forceUpdate) {
                dialog.dismiss()
            }
        }

        // Fires for Later, Update, back and outside touches alike, making it the one place that
        // clears dialogShowing and continues the chain.
        dialog.setOnDismissListener {
            Log.d(TAG, "[更新弹窗] 弹窗已关闭")
            dialogShowing = false
            after?.run()
        }

        Log.d(TAG, "[更新弹窗] dialog.show() 弹窗显示!")
        dialog.show()
        // The shown flag is written only after show(), so a dialog skipped for a finishing
        // activity does not use up today's single showing.
        if (!info.forceUpdate) {
            val today = getTodayDate()
            val shownKey = dailyShownKey(today)
            SharePreferenceUtils.put(activity, shownKey, true)
            Log.d(TAG, "[更新弹窗] 已记录每日弹窗状态: $shownKey")
        } else {
            Log.d(TAG, "[更新弹窗] 强制更新模式，不记录每日弹窗状态")
        }
    }

    /**
     * Network failure, a non-2xx status, an empty body and any parse error all go to onError; an
     * exception thrown inside onSuccess is also caught here and reported through onError.
     */
    private fun fetchVersionInfo(onSuccess: (VersionInfo) -> Unit, onError: (Throwable) -> Unit) {
        val req = Request.Builder().url(VERSION_INFO_URL).build()
        httpClient.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (!response.isSuccessful) {
                        onError(IOException("HTTP ${response.code}"))
                        return
                    }
                    // string() reads the whole body into memory and closes it.
                    val body = response.body?.string()
                    if (body.isNullOrEmpty()) {
                        onError(IOException("Empty response"))
                        return
                    }
                    onSuccess(parseVersionInfo(body))
                } catch (e: Exception) {
                    onError(e)
                }
            }
        })
    }

    /**
     * A body that is not a JSON object makes asJsonObject throw, and fetchVersionInfo turns that
     * into onError.
     */
    private fun parseVersionInfo(json: String): VersionInfo {
        // 逐字段读取，忽略未知字段
        val root = JsonParser.parseString(json).asJsonObject
        return VersionInfo(
            versionCode = root.intValue("versionCode"),
            versionName = root.stringValue("versionName"),
            downloadUrl = root.stringValue("downloadUrl"),
            updateLog = root.stringValue("updateLog"),
            forceUpdate = root.boolValue("forceUpdate")
        )
    }

    /**
     * 安全获取整数值
     */
    private fun JsonObject.intValue(key: String, default: Int = 0): Int {
        // A present but non-numeric value, such as "abc", makes asInt throw instead of falling
        // back to default.
        return if (this.has(key) && !this.get(key).isJsonNull) {
            this.get(key).asInt
        } else {
            default
        }
    }

    /**
     * 安全获取字符串值
     */
    private fun JsonObject.stringValue(key: String, default: String = ""): String {
        // Gson's asString returns a number's text, so a numeric versionName such as 2 becomes "2".
        return if (this.has(key) && !this.get(key).isJsonNull) {
            this.get(key).asString
        } else {
            default
        }
    }

    /**
     * 安全获取布尔值
     */
    private fun JsonObject.boolValue(key: String, default: Boolean = false): Boolean {
        // A string value goes through Boolean.parseBoolean, so "true" gives true while "yes" or
        // "1" gives false.
        return if (this.has(key) && !this.get(key).isJsonNull) {
            this.get(key).asBoolean
        } else {
            default
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; a missing handler or a
     * bad URI is caught and shown as a toast.
     */
    private fun openDownloadUrl(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "打开下载链接失败: ${e.message}", e)
            Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getTodayDate(): String {
        // Uses the device's default time zone, so every daily flag rolls over at local midnight.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    private fun snoozeKey(date: String) = "${PREF_SNOOZE_PREFIX}_${date}"
    private fun dailyShownKey(date: String) = "${PREF_DAILY_SHOWN_PREFIX}_${date}"

    /**
     * Splits on dots, reads non-numeric parts as 0 and pads the shorter list with zeros, so
     * ("1.2", "1.2.0") gives 0, ("1.10", "1.9") gives 1 because 10 > 9, and "1.2a" counts its
     * second part as 0.
     */
    @JvmStatic
    fun compareVersions(version1: String, version2: String): Int {
        val v1Parts = version1.split(".").map { it.toIntOrNull() ?: 0 }
        val v2Parts = version2.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until maxLength) {
            val v1Part = v1Parts.getOrNull(i) ?: 0
            val v2Part = v2Parts.getOrNull(i) ?: 0
            if (v1Part > v2Part) return 1
            if (v1Part < v2Part) return -1
        }
        return 0
    }
}
