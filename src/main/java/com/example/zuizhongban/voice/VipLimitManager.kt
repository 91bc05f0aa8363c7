/*
 * Enforces daily voice limits: non-VIP users may play audio 3 times and send it once per calendar
 * day, while VIP users are not limited. A singleton keeps play and send counts plus the last reset
 * date in its own preferences. The user record is read separately from the shared "user"
 * preference. Callers ask canPlayAudio or canSendAudio first, then call recordPlayUsage or
 * recordSendUsage to count a use. The check methods never change the counts.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.zuizhongban.bean.UserDetaiBean
import com.example.zuizhongban.util.SharePreferenceUtils
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * VIP权限和使用限制管理器
 * 
 * 权限规则：
 * - 普通用户：每天只能播放3次语音，只能发送1次语音
 * - 具有VIP权限的用户：全功能，无限制使用
 */
class VipLimitManager private constructor(private val context: Context) {
    
    companion object {
        @Volatile
        private var INSTANCE: VipLimitManager? = null
        
        /**
         * Double-checked locking: the volatile field is read once without the lock, then again
         * inside it, so only one instance is built even when threads race.
         */
        fun getInstance(context: Context): VipLimitManager {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is stored, so the singleton never keeps the
                // caller's own context.
                INSTANCE ?: VipLimitManager(context.applicationContext).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }
    
    /**
     * Holds "play_count", "send_count" and "last_reset_date"; every counter read or write goes
     * through this file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("vip_limit_prefs", Context.MODE_PRIVATE)
    /**
     * Dates are compared as day strings, so the daily reset follows the formatter's default time
     * zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    
    /**
     * 获取当前用户信息
     */
    private fun getCurrentUser(): UserDetaiBean? {
        // A missing key, an empty string or JSON that fails to parse all give null, which callers
        // treat as logged out.
        return try {
            if (SharePreferenceUtils.contains(context,"user")) {
                val userJson = SharePreferenceUtils.get(context,"user", "") as String
                if (userJson.isNotEmpty()) {
                    Gson().fromJson(userJson, UserDetaiBean::class.java)
                } else null
            } else null
        } catch (e: Exception) {
            Log.e("VipLimitManager", "获取用户信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 检查是否具有VIP权限
     */
    fun hasVipPrivileges(): Boolean {
        // Re-reads and re-parses the stored user on each call; VIP status comes from the bean's
        // own check.
        val user = getCurrentUser()
        return user?.hasVipPrivileges() ?: false
    }
    
    /**
     * 检查并重置每日计数器
     */
    private fun checkAndResetCounters() {
        val today = dateFormat.format(Date())
        val lastResetDate = prefs.getString("last_reset_date", "")
        
        // The default empty string never equals a date, so the first call on a fresh install also
        // resets and stamps today.
        if (lastResetDate != today) {
            // 新的一天，重置计数器
            prefs.edit()
                .putInt("play_count", 0)
                .putInt("send_count", 0)
                .putString("last_reset_date", today)
                .apply()
            Log.d("VipLimitManager", "重置每日计数器")
        }
    }
    
    /**
     * 检查是否可以播放语音
     * @return Pair<是否可以播放, 原因描述>
     */
    fun canPlayAudio(): Pair<Boolean, String> {
        // Order matters: logged-out users are refused before the VIP check, and counters reset
        // only for logged-in non-VIP users.
        val user = getCurrentUser()
        
        // 未登录用户不能使用任何功能
        if (user == null) {
            return Pair(false, "请先登录后再使用语音播放功能")
        }
        
        // VIP用户无限制
        if (hasVipPrivileges()) {
            return Pair(true, "")
        }
        
        // 普通用户检查每日播放限制
        checkAndResetCounters()
        val playCount = prefs.getInt("play_count", 0)
        
        // Example: after three recorded plays today, playCount is 3 and the call is refused; the
        // next day the reset brings it back to 0.
        return if (playCount < 3) {
            Pair(true, "")
        } else {
            Pair(false, "非VIP用户每日只能播放3次音频，请升级VIP享受无限制体验")
        }
    }
    
    /**
     * 检查是否可以发送语音
     * @return Pair<是否可以发送, 原因描述>
     */
    fun canSendAudio(): Pair<Boolean, String> {
        val user = getCurrentUser()
        
        // 未登录用户不能使用任何功能
        if (user == null) {
            return Pair(false, "请先登录后再使用语音发送功能")
        }
        
        // VIP用户无限制
        if (hasVipPrivileges()) {
            return Pair(true, "")
        }
        
        // 普通用户检查每日发送限制
        checkAndResetCounters()
        val sendCount = prefs.getInt("send_count", 0)
        
        // A limit of 1 means only the first send of the day passes.
        return if (sendCount < 1) {
            Pair(true, "")
        } else {
            Pair(false, "非VIP用户每日只能发送1次音频，请升级VIP享受无限制体验")
        }
    }
    
    /**
     * 记录播放使用次数
     */
    fun recordPlayUsage() {
        if (hasVipPrivileges()) {
            // VIP用户不需要记录
            return
        }
        
        checkAndResetCounters()
        val currentCount = prefs.getInt("play_count", 0)
        // The count is only read here and written again with apply, so there is no lock around the
        // increment.
        prefs.edit().putInt("play_count", currentCount + 1).apply()
        Log.d("VipLimitManager", "记录播放次数: ${currentCount + 1}/3")
    }
    
    /**
     * 记录发送使用次数
     */
    fun recordSendUsage() {
        if (hasVipPrivileges()) {
            // VIP用户不需要记录
            return
        }
        
        checkAndResetCounters()
        val currentCount = prefs.getInt("send_count", 0)
        prefs.edit().putInt("send_count", currentCount + 1).apply()
        Log.d("VipLimitManager", "记录发送次数: ${currentCount + 1}/1")
    }
    
    /**
     * 获取使用情况信息
     */
    fun getUsageInfo(): UsageInfo {
        val user = getCurrentUser()
        
        if (user == null) {
            // Logged-out users get no remaining uses, though the limits are still reported as 3
            // and 1.
            return UsageInfo(
                isVip = false,
                isLoggedIn = false,
                playCount = 0,
                maxPlayCount = 3,
                sendCount = 0,
                maxSendCount = 1,
                remainingPlays = 0,
                remainingSends = 0
            )
        }
        
        if (hasVipPrivileges()) {
            // For VIPs, max counts are 0 and remaining counts are Int.MAX_VALUE to mean no limit.
            return UsageInfo(
                isVip = true,
                isLoggedIn = true,
                playCount = 0,
                maxPlayCount = 0,
                sendCount = 0,
                maxSendCount = 0,
                remainingPlays = Int.MAX_VALUE,
                remainingSends = Int.MAX_VALUE
            )
        }
        
        // 普通用户
        checkAndResetCounters()
        val playCount = prefs.getInt("play_count", 0)
        val sendCount = prefs.getInt("send_count", 0)
        
        return UsageInfo(
            isVip = false,
            isLoggedIn = true,
            playCount = playCount,
            maxPlayCount = 3,
            sendCount = sendCount,
            maxSendCount = 1,
            remainingPlays = maxOf(0, 3 - playCount),
            remainingSends = maxOf(0, 1 - sendCount)
        )
    }
    
    /**
     * 使用统计信息
     */
    data class UsageInfo(
        val isVip: Boolean,
        val isLoggedIn: Boolean,
        val playCount: Int,
        val maxPlayCount: Int,
        val sendCount: Int,
        val maxSendCount: Int,
        val remainingPlays: Int,
        val remainingSends: Int
    ) {
        /**
         * The login check comes first, so a logged-out state reads "未登录" whatever isVip holds.
         */
        fun getPlayStatusText(): String {
            return when {
                !isLoggedIn -> "未登录"
                isVip -> "VIP用户 - 无限制"
                else -> "今日播放: $playCount/$maxPlayCount"
            }
        }
        
        fun getSendStatusText(): String {
            return when {
                !isLoggedIn -> "未登录"
                isVip -> "VIP用户 - 无限制"
                else -> "今日发送: $sendCount/$maxSendCount"
            }
        }
    }
}
