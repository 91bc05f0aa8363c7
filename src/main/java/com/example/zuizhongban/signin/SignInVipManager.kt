/*
 * Manages a daily sign-in streak for VIP membership: it asks the server for today's sign-in
 * status, submits check-ins and voice-change reports, and shows a startup dialog built from the
 * result. Each of the three HTTP calls picks its base URL from the user's login kind, parses the
 * response into a Status, and copies any VIP change into the shared user object before the
 * caller's callback runs. The startup dialog is gated by the server's date string and by per-user,
 * per-date preference keys. A volatile key prevents a second dialog while one is open, and the
 * caller's `after` runnable runs once on every exit path.
 */
package com.example.zuizhongban.signin

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.example.zuizhongban.Constants
import com.example.zuizhongban.MyApplication
import com.example.zuizhongban.R
import com.example.zuizhongban.activity.MainTabActivity
import com.example.zuizhongban.ad.AdUnlockManager
import com.example.zuizhongban.bean.UserDetaiBean
import com.example.zuizhongban.util.SharePreferenceUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.SimpleCallBack
import com.zhouyou.http.exception.ApiException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

object SignInVipManager {

    private const val TAG = "SignInVip"

    /**
     * Used as the fallback streakTarget when the response omits it, and in the reward toast text,
     * even if the server's own target differs.
     */
    private const val STREAK_TARGET = 30

    /**
     * These are getters, so Constants.host is evaluated again on every request rather than once
     * when the object is created.
     */
    private val MAIN_BASE_URL get() = Constants.host("http://203.0.113.10:6604")
    private val WECHAT_BASE_URL get() = Constants.host("http://203.0.113.20:9081")

    /**
     * Each prefix is joined with "_", the user's uniqueId, "_" and serverDate, e.g.
     * signin_popup_snooze_<uniqueId>_<serverDate>, so markers belong to one user and one server
     * day.
     */
    private const val PREF_SNOOZE_PREFIX = "signin_popup_snooze"
    private const val PREF_DAILY_SHOWN_PREFIX = "signin_popup_daily_shown"

    // 记录“今日有效签到已完成”的提示，仅提示一次
    private const val PREF_EFFECTIVE_TOAST_PREFIX = "signin_effective_toast_shown"

    /**
     * Parsed leniently by parseStatus: a missing or null boolean becomes false, a missing int
     * becomes 0 (streakTarget becomes STREAK_TARGET) and a missing serverDate becomes an empty
     * string.
     */
    data class Status(
        val serverDate: String,
        val checkedIn: Boolean,
        val voiceUsed: Boolean,
        val effectiveToday: Boolean,
        val streakCount: Int,
        val streakTarget: Int,
        val rewardGranted: Boolean,
        val vip: Int,
        val vipDate: String?,
        val isAdmin: Boolean
    )

    @JvmStatic
    fun openSignInPage(context: Context) {
        context.startActivity(Intent(context, SignInVipActivity::class.java))
    }

    /**
     * Without a current user, the error callback gets an IllegalStateException("not_logged_in")
     * and no request is sent; checkIn and reportVoiceUsed below follow the same pattern.
     */
    @JvmStatic
    fun fetchStatus(
        context: Context,
        onSuccess: (Status) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val user = MyApplication.mUserData
        if (user == null) {
            onError(IllegalStateException("not_logged_in"))
            return
        }
        fetchStatus(context, user, onSuccess, onError)
    }

    @JvmStatic
    fun checkIn(
        context: Context,
        onSuccess: (Status) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val user = MyApplication.mUserData
        if (user == null) {
            onError(IllegalStateException("not_logged_in"))
            return
        }
        postCheckIn(context, user, onSuccess, onError)
    }

    @JvmStatic
    fun reportVoiceUsed(
        context: Context,
        scene: String,
        onSuccess: (Status) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val user = MyApplication.mUserData
        if (user == null) {
            onError(IllegalStateException("not_logged_in"))
            return
        }
        postVoiceUsed(context, user, scene, onSuccess, onError)
    }

    /**
     * 用户登录成功后调用：仅记录日志
     */
    @JvmStatic
    fun onUserLogin(user: UserDetaiBean?) {
        if (user != null && user.id > 0) {
            Log.d(TAG, "[签到弹窗] 用户登录，清除每日弹窗标记: ${user.uniqueId}")
            // 不需要在这里清除，因为 dailyShownKey 已经包含 uniqueId，每个用户独立
            // 这个方法主要用于日志追踪
        }
    }

    /**
     * 用户登录/换号后调用：清除该用户当天的每日弹窗标记
     * @param context 上下文
     * @param user 新登录的用户
     */
    @JvmStatic
    fun clearDailyShownOnLogin(context: Context, user: UserDetaiBean?) {
        if (user == null || user.id <= 0) return
        // 清除当天的弹窗标记，让新用户第一次能弹出
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val key = dailyShownKey(user, today)
        SharePreferenceUtils.remove(context, key)
        Log.d(TAG, "[签到弹窗] 用户登录/换号，已清除每日弹窗标记: $key")
    }

    @JvmStatic
    fun maybeShowStartupDialog(activity: Activity, after: Runnable? = null) {
        Log.d(TAG, "[签到弹窗] ========== 开始检测 ==========")
        val user = MyApplication.mUserData
        if (user == null || user.id <= 0) {
            Log.d(TAG, "[签到弹窗] 跳过: 用户未登录 (mUserData=$user, id=${user?.id ?: "null"})")
            after?.run()
            return
        }
        Log.d(TAG, "[签到弹窗] 当前用户: id=${user.id}, uniqueId=${user.uniqueId}, loginType=${user.login_type}, isAdmin=${user.isAdmin}")

        Log.d(TAG, "[签到弹窗] 开始请求服务端状态...")
        fetchStatus(activity, user, { status ->
            Log.d(TAG, "[签到弹窗] 服务端返回: serverDate=${status.serverDate}, checkedIn=${status.checkedIn}, voiceUsed=${status.voiceUsed}, effectiveToday=${status.effectiveToday}, streakCount=${status.streakCount}")
            if (status.effectiveToday) {
                Log.d(TAG, "[签到弹窗] 跳过: 今日已完成有效签到")
                after?.run()
                return@fetchStatus
            }

            // 每天默认弹出一次（按 serverDate 记一次标记）
            val serverDate = status.serverDate
            // An empty date would make the snooze and daily keys the same for every day, so the
            // dialog is skipped instead.
            if (serverDate.isEmpty()) {
                Log.w(TAG, "[签到弹窗] 跳过: serverDate为空")
                after?.run()
                return@fetchStatus
            }

            // 用户主动“不再弹出”（按 serverDate 生效，明天自动恢复）
            val snoozeKey = snoozeKey(user, serverDate)
            val snoozed = SharePreferenceUtils.get(activity, snoozeKey, false) as? Boolean ?: false
            Log.d(TAG, "[签到弹窗] snoozeKey=$snoozeKey, snoozed=$snoozed")
            if (snoozed) {
                Log.d(TAG, "[签到弹窗] 跳过: 用户勾选了今日不再弹出")
                after?.run()
                return@fetchStatus
            }

            val dailyKey = dailyShownKey(user, serverDate)
            val dailyShown = SharePreferenceUtils.get(activity, dailyKey, false) as? Boolean ?: false
            Log.d(TAG, "[签到弹窗] dailyKey=$dailyKey, dailyShown=$dailyShown")
            if (dailyShown) {
                Log.d(TAG, "[签到弹窗] 跳过: 今日已弹窗（每日只弹一次）")
                after?.run()
                return@fetchStatus
            }

            // 避免在短时间内重复触发
            if (dialogShowingKey == user.uniqueId + "_" + serverDate) {
                Log.d(TAG, "[签到弹窗] 跳过: 弹窗正在显示中")
                after?.run()
                return@fetchStatus
            }
            dialogShowingKey = user.uniqueId + "_" + serverDate

            Log.d(TAG, "[签到弹窗] ✅ 准备显示弹窗, activity.isFinishing=${activity.isFinishing}")
            showDialog(activity, user, status, after)
        }, { error ->
            Log.e(TAG, "[签到弹窗] ❌ 请求失败: ${error.message}", error)
            after?.run()
        })
    }

    /**
     * Inflates the dialog and binds it with renderUi, which is called again with each new Status
     * after a check-in. The daily-shown marker is written only if the dialog is actually shown.
     */
    private fun showDialog(activity: Activity, user: UserDetaiBean, initialStatus: Status, after: Runnable?) {
        Log.d(TAG, "[签到弹窗] showDialog() 被调用, userId=${user.id}")
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_signin_vip, null, false)
        val dialog = Dialog(activity, R.style.ActionSheetDialogStyle)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }

        val tvTitle: TextView = view.findViewById(R.id.tvSignInTitle)
        val tvSub: TextView = view.findViewById(R.id.tvSignInSubTitle)
        val tvProgress: TextView = view.findViewById(R.id.tvSignInProgress)
        val tvToday: TextView = view.findViewById(R.id.tvTodayStatus)
        val pb: ProgressBar = view.findViewById(R.id.progressSignIn)
        val cbNoMoreToday: CheckBox = view.findViewById(R.id.cbNoMoreToday)
        val btnPrimary: Button = view.findViewById(R.id.btnPrimary)
        val btnSecondary: Button = view.findViewById(R.id.btnSecondary)

        tvTitle.text = "连续签到领会员"
        tvSub.text = "连续有效签到30天送永久会员\n（需：今日签到 + 今日成功变声1次）"

        // Every button closes the dialog through dismiss(), so this listener is the single place
        // where the in-progress key is cleared and `after` runs for a shown dialog.
        dialog.setOnDismissListener {
            Log.d(TAG, "[签到弹窗] 弹窗已关闭, 清除 dialogShowingKey")
            dialogShowingKey = null
            after?.run()
        }

        // Rebinds texts and button listeners from a Status. The progress bar is clamped: with
        // streakCount 35 and target 30, the text reads 35/30 but the bar stops at 30; a negative
        // count shows as 0.
        fun renderUi(status: Status) {
            tvProgress.text = "已连续有效签到 ${status.streakCount}/${status.streakTarget} 天"
            pb.max = status.streakTarget
            pb.progress = status.streakCount.coerceIn(0, status.streakTarget)

            // effectiveToday is checked first, so a completed day reads as done whatever the other
            // two flags say.
            tvToday.text = when {
                status.effectiveToday -> "今日：已完成有效签到 ✅"
                !status.checkedIn -> "今日：未签到（先点“立即签到”）"
                !status.voiceUsed -> "今日：已签到，还差一次变声即可完成"
                else -> "今日：进行中"
            }

            btnSecondary.text = "稍后"
            btnSecondary.setOnClickListener {
                // The snooze key uses the date of the Status being rendered, so it stops the popup
                // only for that server day; the next day's key is different.
                if (cbNoMoreToday.isChecked) {
                    SharePreferenceUtils.put(activity, snoozeKey(user, status.serverDate), true)
                }
                dialog.dismiss()
            }

            if (status.effectiveToday) {
                // 彻底完成：不展示“完成任务”
                btnPrimary.isEnabled = true
                btnPrimary.text = "我知道了"
                btnPrimary.setOnClickListener { dialog.dismiss() }
            } else if (!status.checkedIn) {
                btnPrimary.isEnabled = true
                btnPrimary.text = "立即签到"
                btnPrimary.setOnClickListener {
                    // Disabling the button prevents duplicate check-in requests while one is
                    // pending. On success renderUi rebinds the button for the new state, and on
                    // failure its label and listener are restored.
                    btnPrimary.isEnabled = false
                    btnPrimary.text = "签到中..."
                    postCheckIn(activity, user, { newStatus ->
                        btnPrimary.isEnabled = true
                        renderUi(newStatus)
                    }, { _ ->
                        btnPrimary.isEnabled = true
                        btnPrimary.text = "立即签到"
                        Toast.makeText(activity, "签到失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    })
                }
            } else if (status.checkedIn && !status.voiceUsed) {
                // 已签到但未变声：跳转首页引导
                btnPrimary.isEnabled = true
                btnPrimary.text = "去变声完成任务"
                btnPrimary.setOnClickListener {
                    dialog.dismiss()
                    // 切到首页 tab
                    if (activity is MainTabActivity) {
                        activity.setCurrent(0)
                    } else {
                        // 兜底：如果不是 MainTabActivity，直接拉起主页（不保证切到首页tab）
                        activity.startActivity(Intent(activity, MainTabActivity::class.java))
                    }
                }
            }
        }

        renderUi(initialStatus)
        // A finishing activity cannot show the dialog, so the dismiss listener would never fire;
        // that is why the key is cleared and `after` is run here.
        if (!activity.isFinishing) {
            Log.d(TAG, "[签到弹窗] ✅✅✅ dialog.show() 弹窗显示!")
            dialog.show()
            // 立即记录每日弹窗标记：每天只弹一次
            val key = dailyShownKey(user, initialStatus.serverDate)
            SharePreferenceUtils.put(activity, key, true)
            Log.d(TAG, "[签到弹窗] 已记录每日弹窗状态: $key")
        } else {
            Log.d(TAG, "[签到弹窗] 跳过显示: activity.isFinishing=true")
            dialogShowingKey = null
            after?.run()
        }
    }

    private fun fetchStatus(
        context: Context,
        user: UserDetaiBean,
        onStatus: (Status) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // WeChat users, as decided by isWechatUser, go to the second host; everyone else goes to
        // the main host. The same rule applies in postCheckIn and postVoiceUsed.
        val baseUrl = if (isWechatUser(user)) WECHAT_BASE_URL else MAIN_BASE_URL
        val url = baseUrl + "/activity/signin/status"

        EasyHttp.get(url)
            .timeStamp(false)
            .params("userId", user.id.toString())
            // login_type 为空时传 unknown
            .params("loginType", user.login_type ?: "unknown")
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    onFailure(e)
                }

                // Any exception inside the try, from bad JSON, a wrong value type or the caller's
                // own onStatus, is passed to onFailure, so callers can get onFailure after
                // onStatus has already started.
                override fun onSuccess(response: String) {
                    try {
                        val status = parseStatus(response)
                        applyVipUpdateIfAny(context, status)
                        onStatus(status)
                    } catch (t: Throwable) {
                        onFailure(t)
                    }
                }
            })
    }

    private fun postCheckIn(
        context: Context,
        user: UserDetaiBean,
        onStatus: (Status) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        val baseUrl = if (isWechatUser(user)) WECHAT_BASE_URL else MAIN_BASE_URL
        val url = baseUrl + "/activity/signin/checkin"

        EasyHttp.post(url)
            .timeStamp(false)
            .params("userId", user.id.toString())
            .params("loginType", user.login_type ?: "unknown")
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    onFailure(e)
                }

                // Unlike fetchStatus, a successful check-in or voice report also checks for a
                // first-time "effective today" result, which grants the free unlock and shows its
                // toast.
                override fun onSuccess(response: String) {
                    try {
                        val status = parseStatus(response)
                        applyVipUpdateIfAny(context, status)
                        maybeToastEffectiveCompleted(context, user, status)
                        onStatus(status)
                    } catch (t: Throwable) {
                        onFailure(t)
                    }
                }
            })
    }

    private fun postVoiceUsed(
        context: Context,
        user: UserDetaiBean,
        scene: String,
        onStatus: (Status) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        val baseUrl = if (isWechatUser(user)) WECHAT_BASE_URL else MAIN_BASE_URL
        val url = baseUrl + "/activity/signin/voiceUsed"

        EasyHttp.post(url)
            .timeStamp(false)
            .params("userId", user.id.toString())
            .params("scene", scene)
            .params("loginType", user.login_type ?: "unknown")
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    onFailure(e)
                }

                override fun onSuccess(response: String) {
                    try {
                        val status = parseStatus(response)
                        applyVipUpdateIfAny(context, status)
                        maybeToastEffectiveCompleted(context, user, status)
                        onStatus(status)
                    } catch (t: Throwable) {
                        onFailure(t)
                    }
                }
            })
    }

    /**
     * Accepts either a wrapped body or a bare object: for {"code":0,"data":{"checkedIn":true}} the
     * inner data object is read; when there is no data object, top-level fields are used. vipDate
     * reads the snake_case key first and the camelCase key second.
     */
    private fun parseStatus(resp: String): Status {
        val obj = JsonParser.parseString(resp).asJsonObject
        val data = if (obj.has("data") && obj["data"].isJsonObject) obj["data"].asJsonObject else obj

        return Status(
            serverDate = parseString(data, "serverDate") ?: "",
            checkedIn = parseBoolean(data, "checkedIn"),
            voiceUsed = parseBoolean(data, "voiceUsed"),
            effectiveToday = parseBoolean(data, "effectiveToday"),
            streakCount = parseInt(data, "streakCount"),
            streakTarget = parseInt(data, "streakTarget", STREAK_TARGET),
            rewardGranted = parseBoolean(data, "rewardGranted"),
            vip = parseInt(data, "vip"),
            vipDate = parseString(data, "vip_date") ?: parseString(data, "vipDate"),
            isAdmin = parseBoolean(data, "isAdmin")
        )
    }

    /**
     * An absent or JSON-null key gives false; a value Gson cannot turn into a boolean throws, and
     * the caller's catch handles it.
     */
    private fun parseBoolean(obj: JsonObject, key: String): Boolean {
        return obj.has(key) && !obj[key].isJsonNull && obj[key].asBoolean
    }

    /**
     * An absent or null key gives defaultValue, e.g. no streakTarget gives 30; a non-numeric value
     * throws.
     */
    private fun parseInt(obj: JsonObject, key: String, defaultValue: Int = 0): Int {
        return if (obj.has(key) && !obj[key].isJsonNull) obj[key].asInt else defaultValue
    }

    private fun parseString(obj: JsonObject, key: String): String? {
        return if (obj.has(key) && !obj[key].isJsonNull) obj[key].asString else null
    }

    /**
     * Writes to the shared user object only when vip is 1 with a non-empty date, then saves it
     * locally. vip 0 never downgrades the user, and isAdmin can only be turned on. The reward
     * toast appears on every response that has rewardGranted set, including status fetches.
     */
    private fun applyVipUpdateIfAny(context: Context, status: Status) {
        val user = MyApplication.mUserData ?: return
        if (status.vip == 1 && !status.vipDate.isNullOrEmpty()) {
            user.vip = 1
            user.vip_date = status.vipDate
            // 后端返回 isAdmin 时同步
            if (status.isAdmin) {
                user.isAdmin = true
            }
            MyApplication.saveUserDataToLocal(context)
        }
        if (status.rewardGranted) {
            Toast.makeText(context, "🎁 已发放" + STREAK_TARGET + "天会员奖励", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Either login_type equal to "wechat" or any non-empty openid routes the user to the WeChat
     * host.
     */
    private fun isWechatUser(user: UserDetaiBean): Boolean {
        return "wechat" == user.login_type || !user.openid.isNullOrEmpty()
    }

    private fun snoozeKey(user: UserDetaiBean, serverDate: String): String {
        // 用户“稍后”只跳过本用户当天的弹窗；换号后不应影响新用户
        return PREF_SNOOZE_PREFIX + "_" + user.uniqueId + "_" + serverDate
    }

    private fun dailyShownKey(user: UserDetaiBean, serverDate: String): String {
        return PREF_DAILY_SHOWN_PREFIX + "_" + user.uniqueId + "_" + serverDate
    }

    @Volatile
    private var dialogShowingKey: String? = null

    /**
     * 变声成功后调用，提交一次“今日变声使用”，用于触发连续签到进度/发放奖励。
     */
    @JvmStatic
    fun onVoiceChangeSucceeded(context: Context, scene: String) {
        // Quiet when no user is logged in. Results and errors are dropped, but VIP syncing, the
        // reward toast and the one-time unlock grant still happen inside postVoiceUsed.
        val user = MyApplication.mUserData ?: return
        postVoiceUsed(context, user, scene, { /* no-op */ }, { /* no-op */ })
    }

    /**
     * Runs at most once per user per server day: the marker is stored before the unlock is
     * granted, so a later check-in or voice response for the same day returns early at the shown
     * check.
     */
    private fun maybeToastEffectiveCompleted(context: Context, user: UserDetaiBean, status: Status) {
        if (!status.effectiveToday) return
        val serverDate = status.serverDate
        if (serverDate.isEmpty()) return

        val key = PREF_EFFECTIVE_TOAST_PREFIX + "_" + user.uniqueId + "_" + serverDate
        val shown = SharePreferenceUtils.get(context, key, false) as? Boolean ?: false
        if (shown) return

        // 首次检测到“今日有效签到已完成”时：仅提示一次
        SharePreferenceUtils.put(context, key, true)

        // 发放1次免费变声机会
        AdUnlockManager.grantUnlock(context, 1)
        Log.d(TAG, "[签到奖励] 已发放1次免费变声机会")

        Toast.makeText(context, "✅ 今日有效签到已完成，获得1次免费变声机会！", Toast.LENGTH_SHORT).show()
    }
}
