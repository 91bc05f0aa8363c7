/*
 * Shows the logged-in user's sign-in streak campaign. It asks SignInVipManager for the current
 * Status, or for a check-in, and draws that Status as a streak count, a progress bar, two task
 * indicators and styled buttons. loadStatus runs on create, on resume and on refresh taps. Manager
 * callbacks are wrapped in runOnUiThread, so view updates run on the main thread whatever thread
 * calls them. Without a user, or with an id of zero or below, no request is made and a fixed
 * logged-out layout is drawn instead.
 */
package com.example.zuizhongban.signin

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.zuizhongban.MyApplication
import com.example.zuizhongban.R
import com.example.zuizhongban.activity.MainTabActivity

class SignInVipActivity : AppCompatActivity() {

    /**
     * onCreate binds all view fields before its first loadStatus call, and both render methods
     * assume they are already set.
     */
    private lateinit var tvStreakCount: TextView
    private lateinit var tvProgress: TextView
    private lateinit var tvToday: TextView
    private lateinit var tvCheckInStatus: TextView
    private lateinit var tvVoiceStatus: TextView
    private lateinit var ivCheckInStatus: ImageView
    private lateinit var ivVoiceStatus: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnCheckIn: Button
    private lateinit var btnGoVoice: Button
    private lateinit var btnRefresh: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin_vip)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvStreakCount = findViewById(R.id.tvStreakCount)
        tvProgress = findViewById(R.id.tvPageProgress)
        tvToday = findViewById(R.id.tvPageToday)
        tvCheckInStatus = findViewById(R.id.tvCheckInStatus)
        tvVoiceStatus = findViewById(R.id.tvVoiceStatus)
        ivCheckInStatus = findViewById(R.id.ivCheckInStatus)
        ivVoiceStatus = findViewById(R.id.ivVoiceStatus)
        progressBar = findViewById(R.id.progressPage)
        btnCheckIn = findViewById(R.id.btnPageCheckIn)
        btnGoVoice = findViewById(R.id.btnPageGoVoice)
        btnRefresh = findViewById(R.id.btnPageRefresh)

        btnRefresh.setOnClickListener { loadStatus() }

        btnGoVoice.setOnClickListener {
            // Back to the main tabs so the user can change a voice (counts toward today's task)
            val intent = Intent(this, MainTabActivity::class.java)
            // With CLEAR_TOP, any activities above an existing MainTabActivity in the task are
            // removed. finish() also drops this screen in case it was not among them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }

        btnCheckIn.setOnClickListener { onCheckInClicked() }

        loadStatus()
    }

    /**
     * onResume also follows onCreate, so on first launch the status is requested twice.
     */
    override fun onResume() {
        super.onResume()
        // Refresh on resume (user may have just changed a voice)
        loadStatus()
    }

    private fun onCheckInClicked() {
        val user = MyApplication.mUserData
        // An id of zero or below counts as logged out, the same test loadStatus uses.
        if (user == null || user.id <= 0) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // The button stays disabled while the request is pending so repeated taps cannot send
        // another check-in. Both callbacks enable it again.
        btnCheckIn.isEnabled = false
        btnCheckIn.text = "签到中..."

        SignInVipManager.checkIn(this, { status ->
            runOnUiThread {
                // These reset values are only interim, because renderStatus right after sets the
                // button's final text, alpha and tint from the returned status.
                btnCheckIn.isEnabled = true
                btnCheckIn.text = "立即签到"
                renderStatus(status)
                // The success toast depends on the returned status, not on the callback alone.
                if (status.checkedIn) {
                    Toast.makeText(this, "签到成功!", Toast.LENGTH_SHORT).show()
                }
            }
        }, { _ ->
            runOnUiThread {
                btnCheckIn.isEnabled = true
                btnCheckIn.text = "立即签到"
                // The failure detail is ignored. The button goes back to its pre-tap label without
                // a re-render.
                Toast.makeText(this, "签到失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadStatus() {
        val user = MyApplication.mUserData
        if (user == null || user.id <= 0) {
            renderLoggedOut()
            return
        }
        SignInVipManager.fetchStatus(this, { status ->
            runOnUiThread { renderStatus(status) }
        }, { _ ->
            runOnUiThread {
                Toast.makeText(this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Uses a fixed target of 30 and resource colours for the icons. Text colours and button tints
     * are left as the last renderStatus set them.
     */
    private fun renderLoggedOut() {
        tvStreakCount.text = "0"
        tvProgress.text = "请先登录后参与活动"
        tvToday.text = "登录后可连续有效签到30天送永久会员"
        progressBar.max = 30
        progressBar.progress = 0
        btnCheckIn.isEnabled = false
        btnGoVoice.isEnabled = false
        tvCheckInStatus.text = "未完成"
        tvVoiceStatus.text = "未完成"
        ivCheckInStatus.setColorFilter(ContextCompat.getColor(this, R.color.text_hint))
        ivVoiceStatus.setColorFilter(ContextCompat.getColor(this, R.color.text_hint))
    }

    private fun renderStatus(s: SignInVipManager.Status) {
        tvStreakCount.text = "${s.streakCount}"
        // Example: target 30, count 12 gives progress 12 and remaining 18, shown as "还差 18 天". A
        // count of 35 clamps progress to 30 and remaining to 0, so the target is shown as reached.
        progressBar.max = s.streakTarget
        progressBar.progress = s.streakCount.coerceIn(0, s.streakTarget)
        val remaining = (s.streakTarget - s.streakCount).coerceAtLeast(0)
        tvProgress.text = if (remaining > 0) "还差 $remaining 天达成目标" else "已达成目标!"

        // Task indicators — dynamic text
        if (s.checkedIn) {
            // A completed task uses the pink highlight for text and icon. An unfinished one uses
            // grey text and a lighter grey icon. The voice task below follows the same rule.
            tvCheckInStatus.text = "已完成"
            tvCheckInStatus.setTextColor(0xFFFF6B9D.toInt())
            ivCheckInStatus.setColorFilter(0xFFFF6B9D.toInt())
        } else {
            tvCheckInStatus.text = "未完成"
            tvCheckInStatus.setTextColor(0xFF999999.toInt())
            ivCheckInStatus.setColorFilter(0xFFCCCCCC.toInt())
        }
        if (s.voiceUsed) {
            tvVoiceStatus.text = "已完成"
            tvVoiceStatus.setTextColor(0xFFFF6B9D.toInt())
            ivVoiceStatus.setColorFilter(0xFFFF6B9D.toInt())
        } else {
            tvVoiceStatus.text = "未完成"
            tvVoiceStatus.setTextColor(0xFF999999.toInt())
            ivVoiceStatus.setColorFilter(0xFFCCCCCC.toInt())
        }

        // Today's message — based on effectiveToday and the step status
        tvToday.text = when {
            // effectiveToday is tested first, so it wins even when the step flags disagree. Both
            // steps true without effectiveToday falls through to "进行中".
            s.effectiveToday -> "今日有效签到已完成 !"
            !s.checkedIn -> "完成以上两项任务即可获得今日有效签到"
            !s.voiceUsed -> "还差一次变声即可完成今日有效签到"
            else -> "进行中"
        }

        // Button colors and states
        btnGoVoice.isEnabled = true
        // Views keep earlier values between renders, so each branch below sets text, alpha, tint
        // and text colour for both buttons.
        val highlightColor = ColorStateList.valueOf(0xFFFF6B9D.toInt())
        val accentColor = ColorStateList.valueOf(0xFF2196F3.toInt())

        // The check-in button stays enabled in every state, so a tap after check-in still calls
        // checkIn. Only the 1/2 state dims it to 0.6; the others restore full alpha.
        if (s.effectiveToday) {
            // 2/2 complete — "今日已完成" highlighted
            btnCheckIn.isEnabled = true
            btnCheckIn.text = "今日已完成"
            btnCheckIn.alpha = 1.0f
            btnCheckIn.backgroundTintList = highlightColor
            // On the pink highlight both buttons switch to dark text, while the blue accent states
            // use white.
            btnCheckIn.setTextColor(0xFF1A1A1A.toInt())
            btnGoVoice.backgroundTintList = highlightColor
            btnGoVoice.setTextColor(0xFF1A1A1A.toInt())
        } else if (!s.checkedIn) {
            // 0/2 — "立即签到" accent
            btnCheckIn.isEnabled = true
            btnCheckIn.text = "立即签到"
            btnCheckIn.alpha = 1.0f
            btnCheckIn.backgroundTintList = accentColor
            btnCheckIn.setTextColor(0xFFFFFFFF.toInt())
            btnGoVoice.backgroundTintList = accentColor
            btnGoVoice.setTextColor(0xFFFFFFFF.toInt())
        } else {
            // 1/2 — "已签到" dimmed
            btnCheckIn.isEnabled = true
            btnCheckIn.text = "已签到"
            btnCheckIn.alpha = 0.6f
            btnCheckIn.backgroundTintList = accentColor
            btnCheckIn.setTextColor(0xFFFFFFFF.toInt())
            btnGoVoice.backgroundTintList = accentColor
            btnGoVoice.setTextColor(0xFFFFFFFF.toInt())
        }
    }
}
