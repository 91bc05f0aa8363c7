/*
 * Loads and shows a full-screen splash ad through TTAdSdk from a single app-wide object, and
 * reports the outcome through callbacks the caller supplies. loadAndShowSplashAd checks privacy
 * consent, stores the callbacks, starts a global timeout and makes sure the SDK is initialised.
 * startLoad then starts the SDK, loadAdAfterStart builds the slot request, and showSplashAd
 * attaches the loaded ad to the container. All of these share the mutable flags and pending
 * callbacks below, which globalTimeoutRunnable and clearState reset. Once the timeout has fired,
 * any SDK result that arrives later is ignored through hasTimedOut.
 */
package com.example.zuizhongban.ad

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.example.zuizhongban.MyApplication
import java.lang.ref.WeakReference

object PangleSplashAdManager {
    private const val TAG = "PangleSplashAdManager"
    // SDK内部加载超时，总超时由Handler控制
    private const val SPLASH_TIMEOUT_MS = 8000
    // 全局超时时间（10秒）
    private const val GLOBAL_TIMEOUT_MS = 10000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True only from the moment the request is built in loadAdAfterStart until a result, a timeout
     * or clearState. While the SDK is still initialising or starting, it stays false.
     */
    private var isLoading = false
    /**
     * Set only by the global timeout and reset only at the start of the next loadAndShowSplashAd
     * call, not by clearState. Late SDK callbacks are therefore ignored until a new request
     * begins.
     */
    private var hasTimedOut = false  // 标记是否已超时
    /**
     * Each pending callback is a single slot. Every loadAndShowSplashAd call overwrites it, and
     * clearState nulls it, after which the ?.invoke calls do nothing.
     */
    private var pendingSuccessCallback: (() -> Unit)? = null
    private var pendingErrorCallback: ((String) -> Unit)? = null
    private var pendingSkipCallback: (() -> Unit)? = null
    private var pendingAdShowCallback: (() -> Unit)? = null
    /**
     * Set when the SDK reports the ad on screen, and read by showSplashAd to avoid a second show.
     * Cleared by clearState and by each new request.
     */
    private var hasShown = false
    private var activityRef: WeakReference<Activity>? = null

    // 全局超时Runnable
    private val globalTimeoutRunnable = Runnable {
        // Runs on the main looper if nothing has removed it within GLOBAL_TIMEOUT_MS. It reports
        // the error and then clears state, so the error callback fires once and any later SDK
        // result finds hasTimedOut set.
        Log.e(TAG, "【开屏广告】⏰ 全局超时（${GLOBAL_TIMEOUT_MS}ms），强制跳过广告")
        hasTimedOut = true
        isLoading = false
        pendingErrorCallback?.invoke("广告加载超时")
        clearState()
    }

    /**
     * onSkip and onAdShow are optional. When the user closes the ad with the skip button, onSkip
     * runs first and then onSuccess.
     */
    fun loadAndShowSplashAd(
        activity: Activity,
        container: ViewGroup,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onSkip: (() -> Unit)? = null,
        onAdShow: (() -> Unit)? = null
    ) {
        Log.i(TAG, "【开屏广告】========== 开始请求开屏广告 ==========")

        (activity.application as? MyApplication)?.let { application ->
            if (!application.isPrivacyAgreed()) {
                Log.w(TAG, "【开屏广告】✗ 用户未同意隐私政策，禁止加载广告")
                onError("用户未同意隐私政策")
                return
            }
        }

        // Callbacks and flags are replaced before the duplicate-load check. A call made while a
        // request is in flight therefore returns early, yet it redirects that request's outcome to
        // the new callbacks and clears its hasTimedOut.
        pendingSuccessCallback = onSuccess
        pendingErrorCallback = onError
        pendingSkipCallback = onSkip
        pendingAdShowCallback = onAdShow
        activityRef = WeakReference(activity)

        hasShown = false
        hasTimedOut = false

        if (isLoading) {
            Log.w(TAG, "【开屏广告】⚠️ 广告正在加载中，避免重复请求")
            return
        }

        // 启动全局超时计时器（10秒）
        mainHandler.removeCallbacks(globalTimeoutRunnable)
        mainHandler.postDelayed(globalTimeoutRunnable, GLOBAL_TIMEOUT_MS)
        Log.i(TAG, "【开屏广告】⏱️ 启动全局超时计时器（${GLOBAL_TIMEOUT_MS}ms）")

        if (!TTAdManagerHolder.canRequestAds()) {
            Log.w(TAG, "【开屏广告】SDK 未就绪，开始初始化...")
            // If init fails, the error goes straight to the onError argument and the timer is
            // cancelled. clearState is not called, so the pending callbacks stay stored.
            TTAdManagerHolder.ensureInit(activity) { success ->
                if (success) {
                    Log.i(TAG, "【开屏广告】SDK 初始化成功，开始加载广告")
                    // Posting moves the load onto the main looper, the same thread the timeout
                    // runnable runs on.
                    mainHandler.post {
                        startLoad(activity, container)
                    }
                } else {
                    Log.e(TAG, "【开屏广告】SDK 初始化失败")
                    mainHandler.removeCallbacks(globalTimeoutRunnable)
                    onError("广告服务初始化失败")
                }
            }
            return
        }

        Log.i(TAG, "【开屏广告】SDK 已就绪，直接开始加载")
        startLoad(activity, container)
    }

    private fun startLoad(activity: Activity, container: ViewGroup) {
        Log.i(TAG, "【开屏广告】---------- 开始加载流程 ----------")
        
        Log.i(TAG, "【开屏广告】🔧 确保SDK完全就绪，调用TTAdSdk.start()...")
        
        try {
            // Both success and failure of start continue to loadAdAfterStart, so a failed start
            // only adds a log line. The SDK decides which thread calls back, so the next step is
            // posted to the main looper.
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    Log.i(TAG, "【开屏广告】✅ TTAdSdk.start() 成功回调")
                    // SDK启动成功，开始加载广告
                    mainHandler.post {
                        loadAdAfterStart(activity, container)
                    }
                }
                
                override fun fail(code: Int, msg: String?) {
                    Log.e(TAG, "【开屏广告】❌ TTAdSdk.start() 失败: code=$code, msg=$msg")
                    // 即使start失败，也尝试继续加载
                    mainHandler.post {
                        loadAdAfterStart(activity, container)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "【开屏广告】TTAdSdk.start() 调用异常: ${e.message}")
            // 异常情况下也继续尝试加载
            loadAdAfterStart(activity, container)
        }
    }
    
    private fun loadAdAfterStart(activity: Activity, container: ViewGroup) {
        Log.i(TAG, "【开屏广告】🔧 SDK就绪，开始构建广告请求...")
        
        // A null manager and a missing slot ID both cancel the timer and report through
        // pendingErrorCallback, without calling clearState.
        val adManager = TTAdSdk.getAdManager()
        if (adManager == null) {
            Log.e(TAG, "【开屏广告】✗ 无法获取AdManager")
            mainHandler.removeCallbacks(globalTimeoutRunnable)
            pendingErrorCallback?.invoke("广告服务暂不可用")
            isLoading = false
            return
        }

        // appId is only logged; the slot ID is the only one of the two values that the request
        // uses.
        val appId = (activity.application as? MyApplication)?.pangleAppId
        val slotId = (activity.application as? MyApplication)?.pangleSplashSlotId

        if (slotId.isNullOrEmpty()) {
            Log.e(TAG, "【开屏广告】✗ 广告位ID未配置")
            mainHandler.removeCallbacks(globalTimeoutRunnable)
            pendingErrorCallback?.invoke("广告位ID未配置")
            isLoading = false
            return
        }

        // 在日志中记录关键配置信息，方便在Gromore后台排查和配置
        Log.i(TAG, "【开屏广告】配置信息:")
        Log.i(TAG, "  • 应用ID: $appId")
        Log.i(TAG, "  • 广告位ID: $slotId")
        
        // 获取并打印SDK版本
        try {
            val sdkVersion = adManager.sdkVersion
            Log.i(TAG, "  • SDK版本: $sdkVersion")
        } catch (e: Exception) {
            Log.e(TAG, "  • SDK版本: 获取失败")
        }

        // 输出测试设备信息，方便在Gromore后台添加
        Log.i(TAG, "╔══════════════════════════════════════════════════════════════╗")
        Log.i(TAG, "║              测试设备信息 (用于Gromore后台添加)                  ║")
        Log.i(TAG, "╠══════════════════════════════════════════════════════════════╣")
        try {
            // These device details are only written to the log. Any exception while reading them
            // is caught, so the load continues.
            val androidId = Settings.Secure.getString(
                activity.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            Log.i(TAG, "║  Android ID: $androidId")
            Log.i(TAG, "║  设备品牌: ${Build.BRAND}")
            Log.i(TAG, "║  设备型号: ${Build.MODEL}")
            Log.i(TAG, "║  系统版本: Android ${Build.VERSION.RELEASE}")
            Log.i(TAG, "╠══════════════════════════════════════════════════════════════╣")
            Log.i(TAG, "║  添加测试设备步骤:                                              ║")
            Log.i(TAG, "║  1. 登录Gromore后台: https://www.csjplatform.com               ║")
            Log.i(TAG, "║  2. 进入【工具】→【测试设备管理】                               ║")
            Log.i(TAG, "║  3. 点击【添加测试设备】                                        ║")
            Log.i(TAG, "║  4. 输入上面的Android ID或使用OAID                             ║")
            Log.i(TAG, "╚══════════════════════════════════════════════════════════════╝")
        } catch (e: Exception) {
            Log.e(TAG, "获取测试设备信息失败: ${e.message}")
        }

        // 广告位ID基础格式检查
        val isValidSlotId = slotId.matches(Regex("^\\d{9}$"))
        Log.i(TAG, "【开屏广告】诊断信息:")
        Log.i(TAG, "  • 广告位ID格式: ${if (isValidSlotId) "✓ 符合Gromore广告位格式(9位数字)" else "⚠️ 广告位ID格式可能不正确"}")

        // From here on, duplicate calls to loadAndShowSplashAd are rejected until a result or
        // clearState resets the flag.
        isLoading = true

        val screenWidth = getScreenWidth(activity)
        val screenHeight = getScreenHeight(activity)

        Log.i(TAG, "【开屏广告】屏幕尺寸: ${screenWidth}x${screenHeight}")

        // The requested image size is the window size in pixels from the helpers below, and deep
        // links are enabled.
        val adSlot = AdSlot.Builder()
            .setCodeId(slotId)
            .setImageAcceptedSize(screenWidth, screenHeight)
            .setSupportDeepLink(true)
            .build()

        Log.i(TAG, "【开屏广告】✓ AdSlot创建成功，尺寸: ${screenWidth}x${screenHeight}，开始请求广告...")

        val adNative = adManager.createAdNative(activity)

        adNative.loadSplashAd(adSlot, object : TTAdNative.CSJSplashAdListener {
            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                // A success that arrives after the timeout is dropped, and the loaded ad is never
                // shown.
                if (hasTimedOut) {
                    Log.w(TAG, "【开屏广告】广告加载成功但已超时，忽略")
                    isLoading = false
                    return
                }

                // Because the timer is cancelled here, showing and closing the ad have no overall
                // time limit.
                mainHandler.removeCallbacks(globalTimeoutRunnable)
                
                Log.i(TAG, "【开屏广告】✓ 广告加载成功")
                isLoading = false
                if (ad != null) {
                    showSplashAd(activity, container, ad)
                } else {
                    Log.e(TAG, "【开屏广告】✗ 广告对象为null")
                    pendingErrorCallback?.invoke("广告加载失败")
                }
            }

            override fun onSplashLoadFail(error: CSJAdError?) {
                // 针对常见错误码输出排查提示
                Log.e(TAG, "【开屏广告】✗ 广告加载失败")
                Log.e(TAG, "  • 错误码: ${error?.code}")
                Log.e(TAG, "  • 错误信息: ${error?.msg}")

                // Each listed code only adds diagnostic log lines. Every code, listed or not, then
                // goes through the same error handling below.
                when (error?.code) {
                    20001 -> {
                        Log.w(TAG, "【开屏广告】错误码20001 - 暂无广告填充")
                        Log.i(TAG, "可能原因:")
                        Log.i(TAG, "  1. 广告库存不足")
                        Log.i(TAG, "  2. 请求过于频繁")
                        Log.i(TAG, "  3. 设备或网络环境不符合广告投放条件")
                    }

                    10003 -> {
                        Log.w(TAG, "【开屏广告】错误码10003 - 广告加载超时")
                        Log.i(TAG, "可能原因:")
                        Log.i(TAG, "  1. 网络状况不佳")
                        Log.i(TAG, "  2. 广告请求频率过高触发限制")
                        Log.i(TAG, "  3. 瀑布流中所有广告源都无填充")
                        Log.i(TAG, "建议: 稍后重试或检查后台底价/频率限制设置")
                    }

                    20005 -> {
                        Log.w(TAG, "【开屏广告】错误码20005 - 全部代码位请求失败")
                        Log.i(TAG, "可能原因:")
                        Log.i(TAG, "  1. Gromore后台瀑布流配置问题：广告位下没有配置足够的ADN源")
                        Log.i(TAG, "  2. 所有已配置的ADN都没有广告库存")
                        Log.i(TAG, "  3. 请求过于频繁触发限制")
                        Log.i(TAG, "  4. 模拟器测试不支持（请使用真机）")
                        Log.i(TAG, "解决方案:")
                        Log.i(TAG, "  1. 登录Gromore后台检查广告位(YOUR_SPLASH_SLOT_ID)的瀑布流配置")
                        Log.i(TAG, "  2. 确保每一层都有正确配置的ADN代码位")
                        Log.i(TAG, "  3. 检查是否设置了过于严格的底价或频率限制")
                    }

                    40003 -> {
                        Log.e(TAG, "【开屏广告】广告位ID不合法")
                    }

                    40006 -> {
                        Log.e(TAG, "【开屏广告】广告位ID与应用ID不匹配")
                    }

                    40007 -> {
                        Log.e(TAG, "【开屏广告】包名不匹配")
                    }

                    44406 -> {
                        Log.w(TAG, "【开屏广告】错误码44406 - 广告位ID状态异常或未生效")
                        Log.i(TAG, "可能原因:")
                        Log.i(TAG, "  1. 新建广告位ID需要约20分钟生效")
                        Log.i(TAG, "  2. 广告位ID状态不正常，请检查穿山甲后台")
                        Log.i(TAG, "  3. useMediation参数未正确设置")
                    }

                    else -> {
                        Log.e(TAG, "【开屏广告】未知错误码: ${error?.code}")
                    }
                }

                // 如果已经超时，不再调用错误回调
                if (hasTimedOut) {
                    Log.w(TAG, "【开屏广告】广告加载失败但已超时，忽略")
                    isLoading = false
                    return
                }

                mainHandler.removeCallbacks(globalTimeoutRunnable)
                isLoading = false
                // The SDK's message is passed on when present; otherwise a fixed fallback text is
                // used.
                pendingErrorCallback?.invoke(error?.msg ?: "广告加载失败")
            }

            // Render success only logs; showing the ad is triggered by load success.
            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                Log.i(TAG, "【开屏广告】✓ 广告渲染成功")
            }

            // Reports through pendingErrorCallback unless the timeout has already fired. State is
            // not cleared here.
            override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                if (hasTimedOut) {
                    Log.w(TAG, "【开屏广告】广告渲染失败但已超时，忽略")
                    return
                }

                mainHandler.removeCallbacks(globalTimeoutRunnable)
                
                Log.e(TAG, "【开屏广告】✗ 广告渲染失败: ${error?.msg}")
                isLoading = false
                pendingErrorCallback?.invoke(error?.msg ?: "广告渲染失败")
            }
        }, SPLASH_TIMEOUT_MS)  // SDK内部超时
    }

    private fun showSplashAd(activity: Activity, container: ViewGroup, ad: CSJSplashAd) {
        Log.i(TAG, "【开屏广告】========== 开始展示开屏广告 ==========")
        
        // hasShown is set only inside onSplashAdShow. This guard therefore blocks a second show
        // only after the SDK has reported the first one on screen.
        if (hasShown) {
            Log.w(TAG, "【开屏广告】⚠️ 广告已展示过，避免重复展示")
            return
        }

        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(ad: CSJSplashAd?) {
                Log.i(TAG, "【开屏广告】✓ 广告开始展示")
                hasShown = true

                // 尝试获取并打印ECPM信息
                try {
                    // The ECPM details are read only for logging. Any exception is caught, so
                    // reading them cannot break the show callback.
                    val manager = ad?.mediationManager
                    if (manager != null && manager.showEcpm != null) {
                        val showEcpm = manager.showEcpm
                        val ecpm = showEcpm.ecpm  // ECPM值
                        val sdkName = showEcpm.sdkName  // ADN名称
                        val slotId = showEcpm.slotId  // 代码位ID

                        Log.i(TAG, "【开屏广告】展示信息:")
                        Log.i(TAG, "  • ADN名称: $sdkName")
                        Log.i(TAG, "  • 代码位ID: $slotId")
                        Log.i(TAG, "  • eCPM: $ecpm")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "【开屏广告】获取展示信息失败: ${e.message}")
                }
            }

            override fun onSplashAdClick(ad: CSJSplashAd?) {
                Log.i(TAG, "【开屏广告】用户点击了广告")
            }

            // Example: closeType 1 runs pendingSkipCallback and then pendingSuccessCallback, while
            // 0 or 2 run only pendingSuccessCallback. clearState comes last so that the callbacks
            // are still set when they are invoked.
            override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) {
                Log.i(TAG, "【开屏广告】========== 广告关闭 ==========")
                Log.i(TAG, "【开屏广告】关闭类型: $closeType (0=倒计时结束, 1=点击跳过, 2=点击广告)")
                // Emptying the container removes the ad view before control passes back to the
                // caller's callbacks.
                container.removeAllViews()

                if (closeType == 1) {
                    Log.i(TAG, "【开屏广告】用户点击跳过")
                    pendingSkipCallback?.invoke()
                }

                pendingSuccessCallback?.invoke()
                clearState()
            }
        })

        try {
            // Clearing first makes the ad the only child of the container.
            container.removeAllViews()
            ad.showSplashView(container)
            Log.i(TAG, "【开屏广告】✓ 广告视图已展示到容器")
            
            // onAdShow fires as soon as showSplashView returns, which may be before the SDK calls
            // onSplashAdShow.
            pendingAdShowCallback?.invoke()
            
        } catch (e: Exception) {
            Log.e(TAG, "【开屏广告】✗ 展示广告异常: ${e.message}", e)
            // An exception while showing reports an error and clears state. A later close callback
            // would then find no pending callbacks to run.
            pendingErrorCallback?.invoke("广告展示失败(${e.message})")
            clearState()
        }
    }

    /**
     * Cancels the timer and resets everything except hasTimedOut, which stays set until the next
     * request.
     */
    private fun clearState() {
        Log.d(TAG, "【开屏广告】清理广告状态")
        // 清除所有超时计时器
        mainHandler.removeCallbacks(globalTimeoutRunnable)

        isLoading = false
        hasShown = false
        pendingSuccessCallback = null
        pendingErrorCallback = null
        pendingSkipCallback = null
        pendingAdShowCallback = null
        activityRef = null
        
        Log.d(TAG, "【开屏广告】✓ 广告状态已清理")
    }

    private fun getScreenWidth(activity: Activity): Int {
        // From API level 30 (R) the current window bounds are used. Older versions use getMetrics,
        // which gives the app's display area.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            windowMetrics.bounds.width()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            metrics.widthPixels
        }
    }

    private fun getScreenHeight(activity: Activity): Int {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            return windowMetrics.bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            return metrics.heightPixels
        }
    }
}
