/*
 * Loads and shows one rewarded video ad at a time through the Pangle/GroMore SDK, and grants
 * unlock credits through AdUnlockManager when the SDK reports a valid reward. showRewardAd stores
 * the caller's callbacks and a weak Activity reference, then either shows an ad that is already
 * cached and ready, or rejects the request, or makes sure the SDK is initialised and calls
 * startLoad. When the load listener reports that the material is cached, showRewardVideoAd plays
 * it at once. Its interaction listener grants credits in onRewardArrived, and onAdClose picks the
 * success or error callback before clearAdState resets the session. All state sits in the
 * singleton's mutable fields and is shared by these callbacks, so a new showRewardAd call replaces
 * the pending callbacks of any earlier session.
 */
package com.example.zuizhongban.ad

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager
import com.example.zuizhongban.MyApplication
import java.lang.ref.WeakReference

/**
 * 穿山甲（Pangle）激励视频广告管理器
 * 
 * 功能：
 * - 加载激励视频广告
 * - 展示激励视频广告
 * - 集成Gromore聚合SDK
 * - 发放免费使用机会奖励
 * 
 * 错误码参考：
 * - 40000: 网络请求错误
 * - 40002-40009: 配置错误
 * - 50001: 服务器错误
 * - 20001: 暂无广告
 */
object PangleRewardAdManager {
    private const val TAG = "PangleRewardAdManager"
    
    /**
     * Set by onRewardVideoAdLoad, replaced by a non-null ad from onRewardVideoCached, and nulled
     * by a load failure, by the start of each load, and by clearAdState.
     */
    private var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * True from the start of startLoad until the listener calls onError or onRewardVideoAdLoad;
     * clearAdState does not touch it.
     */
    private var isLoading = false
    /**
     * Main-looper handler; it runs startLoad after SDK init and runs the delayed load retry, so
     * both happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Both callbacks come from the latest showRewardAd call and are nulled by clearAdState, so
     * after an ad closes no later SDK event reaches the caller; a load failure invokes the error
     * callback but leaves them set.
     */
    private var pendingRewardCallback: (() -> Unit)? = null
    private var pendingErrorCallback: ((String) -> Unit)? = null
    /**
     * Held weakly so the singleton does not keep the Activity alive; if it has been collected, the
     * load retry, the automatic show and the unlock grant are skipped.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var hasShowRetried = false // 广告播放失败时的一次重试保护
    private var hasLoadRetried = false // 广告加载失败时的一次重试保护
    private var isCached = false // 是否已完成缓存
    private var hasRewardArrived = false // 是否到账（用于判断提前关闭）
    private var hasVideoCompleted = false // 是否播放完成
    /**
     * Sum of the grantAmount values from onRewardArrived in the current show; onAdClose counts any
     * value above zero as success.
     */
    private var rewardGrantedCount = 0 // 本次广告会话已发放的奖励次数
    /**
     * Written each time startLoad sends a request, automatic retries included, and never cleared,
     * so the cooldown counts from the most recent request.
     */
    private var lastLoadTimestamp = 0L // 上次请求时间戳
    private const val LOAD_COOLDOWN_MS = 30000L // 加载冷却时间：30秒
    
    /**
     * 展示激励视频广告
     * @param activity 当前Activity
     * @param onRewardEarned 用户获得奖励时的回调
     * @param onError 加载或播放失败时的回调
     */
    fun showRewardAd(
        activity: Activity,
        onRewardEarned: () -> Unit,
        onError: (String) -> Unit
    ) {
        Log.i(TAG, "【激励视频广告】========== 开始请求激励视频广告 ==========")
        
        // 保存回调
        pendingRewardCallback = onRewardEarned
        pendingErrorCallback = onError
        // These are set before the cached-ad, loading and cooldown checks, so a rejected call
        // still replaces the callbacks of a load that is already in progress.
        activityRef = WeakReference(activity)
        
        // 重置会话奖励计数
        rewardGrantedCount = 0
        
        // 直接复用缓存广告，避免重复加载
        if (rewardVideoAd != null && isCached && isAdReady()) {
            // This path skips the loading and cooldown checks, because an ad that passes isAdReady
            // needs no new request.
            Log.i(TAG, "【激励视频广告】✓ 使用缓存的激励视频广告展示")
            showRewardVideoAd(activity, rewardVideoAd!!)
            return
        }
        
        // 防止重复加载
        if (isLoading) {
            // Checked before the cooldown, so a second tap during a load gets a "preparing"
            // message instead of a countdown.
            Log.w(TAG, "【激励视频广告】⚠️ 广告正在加载中，避免重复请求")
            onError("广告正在准备中，请稍候…")
            return
        }
        
        // 请求频率限制（30秒冷却）
        val now = System.currentTimeMillis()
        // Example: with a request at t=0 and a new call at t=12,500 ms, the difference is below
        // 30,000, so the call is refused.
        if (now - lastLoadTimestamp < LOAD_COOLDOWN_MS) {
            // Integer division rounds down: (30000-12500)/1000 = 17 seconds; at t=29,600 the
            // result is 400/1000 = 0, which coerceAtLeast lifts to 1.
            val remainingSec = ((LOAD_COOLDOWN_MS - (now - lastLoadTimestamp)) / 1000).coerceAtLeast(1)
            Log.w(TAG, "【激励视频广告】⚠️ 请求过于频繁，还需等待 $remainingSec 秒")
            onError("广告已在准备中，请于${remainingSec}秒后重试")
            return
        }
        
        // 新的请求允许一次自动重试
        hasLoadRetried = false
        
        // 确保SDK已初始化
        if (!TTAdManagerHolder.canRequestAds()) {
            // When init fails, the onError parameter is called directly instead of the stored
            // callback; on success startLoad is posted to the main thread, whatever thread the
            // init callback runs on.
            Log.w(TAG, "【激励视频广告】SDK 未就绪，开始初始化...")
            TTAdManagerHolder.ensureInit(activity) { success ->
                if (success) {
                    Log.i(TAG, "【激励视频广告】SDK 初始化成功，开始加载广告")
                    // 切换到主线程加载
                    mainHandler.post {
                        startLoad(activity)
                    }
                } else {
                    Log.e(TAG, "【激励视频广告】SDK 初始化失败")
                    onError("广告服务初始化失败，请稍后重试")
                }
            }
        } else {
            Log.i(TAG, "【激励视频广告】SDK 已就绪，直接开始加载")
            // Here startLoad runs synchronously on the caller's thread.
            startLoad(activity)
        }
    }
    
    /**
     * 开始加载广告
     */
    private fun startLoad(activity: Activity) {
        Log.i(TAG, "【激励视频广告】---------- 开始加载流程 ----------")
        
        // 检查是否可以请求广告
        if (!TTAdManagerHolder.canRequestAds()) {
            // Checked again because startLoad is also reached from the delayed retry, where
            // readiness may have changed since showRewardAd ran.
            Log.e(TAG, "【激励视频广告】✗ SDK未就绪，无法请求广告")
            pendingErrorCallback?.invoke("广告服务初始化中，请稍候再试")
            return
        }
        
        val adManager = TTAdManagerHolder.getAdManager()
        if (adManager == null) {
            Log.e(TAG, "【激励视频广告】✗ 无法获取AdManager")
            pendingErrorCallback?.invoke("广告服务暂不可用")
            return
        }
        
        // 从 MyApplication 获取广告ID
        val appId = (activity.application as? MyApplication)?.getPangleAppId()
        val slotId = (activity.application as? MyApplication)?.getPangleRewardSlotId()
        
        // Only the slot ID blocks the request; the app ID is read for logging only and may be
        // null.
        if (slotId.isNullOrEmpty()) {
            Log.e(TAG, "【激励视频广告】✗ 广告位ID未配置")
            pendingErrorCallback?.invoke("广告位ID未配置")
            return
        }
        
        // 打印配置信息（用于调试）
        Log.i(TAG, "【激励视频广告】配置信息:")
        Log.i(TAG, "  • 应用ID: $appId")
        Log.i(TAG, "  • 广告位ID: $slotId")
        try {
            val sdkVersion = adManager.getSDKVersion()
            Log.i(TAG, "  • SDK版本: $sdkVersion")
        } catch (e: Exception) {
            Log.e(TAG, "  • SDK版本: 获取失败")
        }
        
        // 诊断信息
        val isValidSlotId = slotId.matches(Regex("^\\d{9}$"))
        // The nine-digit check only affects the log: "123456789" logs the match message, while
        // "12345678" logs a warning and still loads.
        Log.i(TAG, "【激励视频广告】诊断信息:")
        Log.i(TAG, "  • 广告位ID格式: ${if (isValidSlotId) "✓ 符合Gromore广告位格式(9位数字)" else "⚠️ 广告位ID格式可能不正确"}")
        
        // 重置展示重试标志和回调标志
        hasShowRetried = false
        // Clears the flags left over from an earlier ad so that readiness and reward decisions
        // only see events from this load.
        hasRewardArrived = false
        hasVideoCompleted = false
        isCached = false
        
        isLoading = true
        lastLoadTimestamp = System.currentTimeMillis() // 记录请求时间戳
        // Dropping the previous ad keeps isAdReady from approving a stale object while the new
        // request is pending.
        rewardVideoAd = null
        
        // 创建AdSlot
        val adSlot = AdSlot.Builder()
            .setCodeId(slotId)
            .setOrientation(1) // 竖版视频广告
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(false)
                    .setRewardName("免费使用一次")
                    .setRewardAmount(1)
                    .build()
            )
            .build()
        
        Log.i(TAG, "【激励视频广告】✓ AdSlot创建成功，开始请求广告...")
        
        // This listener carries results back into the shared fields; the cached callback with an
        // ad is the one that starts playback.
        adManager.createAdNative(activity).loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String?) {
                Log.e(TAG, "【激励视频广告】✗ 广告加载失败")
                Log.e(TAG, "  • 错误码: $code")
                Log.e(TAG, "  • 错误信息: $message")
                
                // The branch only chooses a log message; failure handling below depends only on
                // whether the code is 20001.
                when (code) {
                    40000 -> Log.e(TAG, "【激励视频广告】网络请求错误 - 检查网络连接")
                    40002 -> Log.e(TAG, "【激励视频广告】广告位ID不能为空")
                    40003 -> Log.e(TAG, "【激励视频广告】广告位ID不合法 - 确认SDK初始化完成且广告位ID正确")
                    40004 -> Log.e(TAG, "【激励视频广告】应用ID不合法")
                    40005 -> Log.e(TAG, "【激励视频广告】广告请求方法与广告位类型不匹配")
                    40006 -> Log.e(TAG, "【激励视频广告】广告位ID与应用ID不匹配")
                    40007 -> Log.e(TAG, "【激励视频广告】包名不匹配 - 平台包名与实际包名不一致")
                    40008 -> Log.e(TAG, "【激励视频广告】APK签名SHA1值与平台录入的不一致")
                    40009 -> Log.e(TAG, "【激励视频广告】SDK版本过低")
                    40013 -> Log.e(TAG, "【激励视频广告】模板渲染配置错误")
                    50001 -> Log.e(TAG, "【激励视频广告】服务器错误")
                    20001 -> {
                        Log.w(TAG, "【激励视频广告】错误码20001 - 暂无广告填充")
                        Log.i(TAG, "可能原因:")
                        Log.i(TAG, "  1. 广告库存不足（高峰期或地理位置限制）")
                        Log.i(TAG, "  2. 请求过于频繁，触发了频率限制")
                        Log.i(TAG, "  3. 设备或网络环境不符合广告投放条件")
                        Log.i(TAG, "建议:")
                        Log.i(TAG, "  • 稍后重试或降低请求频率")
                        Log.i(TAG, "  • 检查广告位配置是否正确")
                    }
                    else -> Log.e(TAG, "【激励视频广告】未知错误码: $code")
                }
                
                // Cleared before a retry is scheduled, so a showRewardAd call during the
                // two-second wait is held back by the cooldown instead of the loading check.
                isLoading = false
                rewardVideoAd = null
                
                // 自动重试一次（仅对非20001错误）
                if (!hasLoadRetried && code != 20001) {
                    // hasLoadRetried is reset only in showRewardAd, so each user request gets one
                    // retry; for example 40000 retries after 2,000 ms, a second 40000 goes to the
                    // error callback, and 20001 fails at once.
                    hasLoadRetried = true
                    Log.i(TAG, "【激励视频广告】2秒后自动重试...")
                    mainHandler.postDelayed({
                        // If the Activity has been collected by then, the retry is dropped and no
                        // error callback is made.
                        activityRef?.get()?.let { act ->
                            Log.i(TAG, "【激励视频广告】开始自动重试")
                            startLoad(act)
                        }
                    }, 2000)
                } else {
                    // A null SDK message becomes, for example, "广告加载失败(50001)" for code 50001.
                    val finalErrorMessage = message ?: "广告加载失败($code)"
                    Log.e(TAG, "【激励视频广告】最终失败: $finalErrorMessage")
                    pendingErrorCallback?.invoke(finalErrorMessage)
                }
            }

            // The ad is stored but not shown; because isLoading is now false, a new showRewardAd
            // call before caching is handled by the cooldown check.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                Log.i(TAG, "【激励视频广告】✓ 广告对象创建成功")
                isLoading = false
                rewardVideoAd = ad
                // 注意：此时广告素材尚未缓存完成，需要等待onRewardVideoCached回调
            }

            // This variant only sets the flag; showing happens only in the variant below that
            // receives an ad.
            override fun onRewardVideoCached() {
                Log.i(TAG, "【激励视频广告】✓ 广告素材缓存完成（无对象）")
                isCached = true
            }

            override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                Log.i(TAG, "【激励视频广告】========== 广告素材缓存完成 ==========")
                Log.i(TAG, "【激励视频广告】✓ 广告已就绪，可以展示")
                isCached = true
                // 保存广告对象（兼容方法未传参的情况）
                rewardVideoAd = ad ?: rewardVideoAd
                // 缓存完成后立即展示
                val activity = activityRef?.get()
                // If the Activity is gone, the error callback fires but the ad and isCached stay
                // set, so a later showRewardAd can take the cached path if isAdReady passes.
                if (activity != null && rewardVideoAd != null) {
                    Log.i(TAG, "【激励视频广告】立即展示广告")
                    showRewardVideoAd(activity, rewardVideoAd!!)
                } else {
                    Log.e(TAG, "【激励视频广告】✗ 广告缓存完成但上下文丢失")
                    pendingErrorCallback?.invoke("广告缓存完成但上下文丢失，请重试")
                }
            }
        })
    }
    
    /**
     * 展示激励视频广告
     */
    private fun showRewardVideoAd(activity: Activity, ad: TTRewardVideoAd) {
        Log.i(TAG, "【激励视频广告】========== 开始展示激励视频广告 ==========")
        
        // isAdReady checks the stored rewardVideoAd field and not the ad parameter; the retry
        // after a video error also passes through this check.
        if (!isAdReady()) {
            Log.e(TAG, "【激励视频广告】✗ 广告尚未就绪")
            pendingErrorCallback?.invoke("广告尚未就绪，请稍后再试")
            return
        }
        
        Log.i(TAG, "【激励视频广告】✓ 广告就绪状态检查通过")
        
        // 重置标志
        hasRewardArrived = false
        // Reset for each show attempt, including the re-show after a video error.
        hasVideoCompleted = false
        
        // A new listener is set on every call, so the re-show in onVideoError replaces this one.
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                Log.i(TAG, "【激励视频广告】✓ 广告开始展示")
                try {
                    // Only used for logging; any exception while reading mediation data is caught,
                    // so it cannot stop the ad.
                    val mediation: MediationBaseManager? = ad.mediationManager
                    if (mediation != null) {
                        val show = mediation.showEcpm
                        if (show != null) {
                            val ecpm = show.getEcpm()
                            val sdkName = show.getSdkName()
                            val slotId = show.getSlotId()
                            Log.i(TAG, "【激励视频广告】展示信息:")
                            Log.i(TAG, "  • ADN名称: $sdkName")
                            Log.i(TAG, "  • 代码位ID: $slotId")
                            Log.i(TAG, "  • eCPM: $ecpm")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "【激励视频广告】获取展示信息失败: ${e.message}")
                }
            }

            override fun onAdVideoBarClick() {
                Log.i(TAG, "【激励视频广告】用户点击了广告")
            }

            override fun onAdClose() {
                Log.i(TAG, "【激励视频广告】========== 广告关闭 ==========")
                Log.i(TAG, "【激励视频广告】视频完成标志: hasVideoCompleted=$hasVideoCompleted")
                Log.i(TAG, "【激励视频广告】奖励验证标志: hasRewardArrived=$hasRewardArrived")
                Log.i(TAG, "【激励视频广告】本次会话累计发放奖励: $rewardGrantedCount 次")
                // Success depends on the reward flags, not on hasVideoCompleted: a closed ad with
                // one valid onRewardArrived calls the reward callback once, while a close with no
                // valid reward calls the error callback.
                if (hasRewardArrived || rewardGrantedCount > 0) {
                    Log.i(TAG, "【激励视频广告】✓ 用户已完整观看广告并获得奖励")
                    Log.i(TAG, "【激励视频广告】✓ 累计解锁次数: $rewardGrantedCount")
                    pendingRewardCallback?.invoke()
                } else {
                    Log.w(TAG, "【激励视频广告】⚠️ 用户未完整观看广告（未获得奖励）")
                    pendingErrorCallback?.invoke("未完整观看广告，无法解锁")
                }
                // Clears the session, but isLoading, lastLoadTimestamp and hasLoadRetried stay as
                // they are, so the 30-second cooldown still applies to the next request.
                clearAdState()
            }

            override fun onVideoComplete() {
                Log.i(TAG, "【激励视频广告】========== 视频播放完成 ==========")
                Log.i(TAG, "【激励视频广告】✓ 用户已完整观看视频")
                // Only logged on close; it does not affect the reward decision.
                hasVideoCompleted = true
            }

            override fun onVideoError() {
                Log.e(TAG, "【激励视频广告】✗ 视频播放出错")
                // Allows one re-show per load, since hasShowRetried is reset only in startLoad and
                // clearAdState.
                if (!hasShowRetried) {
                    hasShowRetried = true
                    Log.i(TAG, "【激励视频广告】尝试重新展示...")
                    activityRef?.get()?.let { act ->
                        showRewardVideoAd(act, ad)
                    }
                } else {
                    Log.e(TAG, "【激励视频广告】重试后仍然失败")
                    // After the second playback error the session is cleared, so the caller gets
                    // exactly this error.
                    pendingErrorCallback?.invoke("广告播放失败，请稍后重试")
                    clearAdState()
                }
            }

            // Only logs the verification; no state changes, so crediting depends on
            // onRewardArrived alone.
            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?
            ) {
                // 回调中仅做日志记录和初始验证
                Log.i(TAG, "【激励视频广告】---------- 奖励验证回调 ----------")
                Log.i(TAG, "  • 验证结果: ${if (rewardVerify) "✓ 通过" else "✗ 失败"} (rewardVerify=$rewardVerify)")
                Log.i(TAG, "  • 奖励数量: $rewardAmount")
                Log.i(TAG, "  • 奖励名称: ${rewardName ?: "null"}")
                if (!rewardVerify) {
                    Log.e(TAG, "  • 错误码: $errorCode")
                    Log.e(TAG, "  • 错误信息: ${errorMsg ?: "null"}")
                } else {
                    Log.i(TAG, "  • 验证成功!")
                }
                
                if (rewardVerify) {
                    Log.i(TAG, "【激励视频广告】✓ 奖励验证通过，等待发放回调")
                } else {
                    Log.w(TAG, "【激励视频广告】⚠️ 奖励验证未通过: rewardVerify=$rewardVerify, rewardAmount=$rewardAmount")
                }
            }
            
            // Credits are granted here as soon as the SDK reports them, before the ad closes.
            override fun onRewardArrived(isRewardValid: Boolean, rewardAmount: Int, extraInfo: Bundle?) {
                Log.i(TAG, "【激励视频广告】---------- 奖励发放回调 ----------")
                Log.i(TAG, "  • 奖励有效: ${if (isRewardValid) "✓ 是" else "✗ 否"} (isRewardValid=$isRewardValid)")
                Log.i(TAG, "  • 奖励数量: $rewardAmount")
                Log.i(TAG, "  • 额外信息: ${extraInfo?.toString() ?: "null"}")
                
                if (isRewardValid) {
                    hasRewardArrived = true
                    
                    // 立即发放奖励，不等待 onAdClose
                    // rewardAmount 不大于 0 时使用默认值 1
                    val grantAmount = if (rewardAmount > 0) rewardAmount else 1
                    
                    // 累计发放奖励
                    rewardGrantedCount += grantAmount
                    
                    // Examples: rewardAmount 2 grants 2; 0 grants 1 and adds the default note; -3
                    // also grants 1 but without the note, since the note checks only for 0; two
                    // callbacks of 1 give a total of 2.
                    Log.i(TAG, "【激励视频广告】✓ 奖励到账，立即发放解锁次数: $grantAmount${if (rewardAmount == 0) " (后台配置为0，使用默认值)" else ""}，累计: $rewardGrantedCount")
                    
                    // If the Activity is gone, the counter still grows, so onAdClose reports
                    // success even though grantUnlock was not called.
                    activityRef?.get()?.let { act ->
                        AdUnlockManager.grantUnlock(act, grantAmount)
                        Log.i(TAG, "【激励视频广告】✓ 已增加 $grantAmount 次免费使用机会")
                    }
                } else {
                    Log.w(TAG, "【激励视频广告】⚠️ 奖励无效: isRewardValid=$isRewardValid, rewardAmount=$rewardAmount")
                }
            }
            
            // Only logs; the reward outcome is decided in onAdClose.
            override fun onSkippedVideo() {
                if (hasRewardArrived || rewardGrantedCount > 0) { // 已获得奖励
                    Log.i(TAG, "【激励视频广告】用户完成观看后关闭广告（奖励已发放）")
                } else {
                    Log.w(TAG, "【激励视频广告】⚠️ 用户提前跳过了视频")
                    Log.w(TAG, "【激励视频广告】由于跳过，无法获得奖励")
                }
            }
        })
        
        // A thrown exception reports the error and clears the session, so no later listener
        // callback reaches the caller.
        try {
            Log.i(TAG, "【激励视频广告】调用 showRewardVideoAd() 方法...")
            ad.showRewardVideoAd(activity)
        } catch (e: Exception) {
            Log.e(TAG, "【激励视频广告】✗ 展示激励广告异常: ${e.message}", e)
            pendingErrorCallback?.invoke("广告展示失败(${e.message})")
            clearAdState()
        }
    }
    
    /**
     * 检查广告是否已准备好
     */
    private fun isAdReady(): Boolean {
        // 第一级：检查广告对象
        if (rewardVideoAd == null) {
            Log.d(TAG, "【激励视频广告】就绪检查: ✗ 广告对象为null")
            return false
        }
        
        // 第二级：检查缓存标志
        if (!isCached) {
            Log.d(TAG, "【激励视频广告】就绪检查: ✗ 广告未缓存")
            return false
        }
        
        // 第三级：检查mediationManager是否真正就绪
        return try {
            // The object and the cache flag are checked first; a null mediationManager or an
            // exception here counts as not ready.
            val managerReady = rewardVideoAd?.mediationManager?.isReady ?: false
            Log.d(TAG, "【激励视频广告】就绪检查: ${if (managerReady) "✓" else "✗"} mediationManager.isReady=$managerReady")
            managerReady
        } catch (e: Exception) {
            Log.e(TAG, "【激励视频广告】✗ 检查广告就绪状态异常: ${e.message}")
            false
        }
    }
    
    /**
     * 清理广告相关状态
     */
    private fun clearAdState() {
        // Called when the ad closes, after a second video error, or when showing throws; it resets
        // the per-show fields and drops the callbacks and the Activity reference.
        Log.d(TAG, "【激励视频广告】清理广告状态")
        rewardVideoAd = null
        isCached = false
        hasRewardArrived = false
        hasVideoCompleted = false
        hasShowRetried = false
        rewardGrantedCount = 0
        pendingRewardCallback = null
        pendingErrorCallback = null
        activityRef = null
        Log.d(TAG, "【激励视频广告】✓ 广告状态已清理")
    }
}
