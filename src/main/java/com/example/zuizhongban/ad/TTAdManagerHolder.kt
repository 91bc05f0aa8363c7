/*
 * Initializes the TTAdSdk ad SDK once per process and reports readiness to callers through queued
 * callbacks. ensureInit checks the app's privacy flag and answers at once when the SDK is ready.
 * Otherwise it queues the callback and runs initSdkInternal, which calls TTAdSdk.init on the main
 * thread. startSdk then calls TTAdSdk.start, and after success waitForSdkReady polls until
 * getAdManager returns non-null. Three volatile flags must all be true for isSdkReady, and each
 * path ends in dispatchResult, which hands the outcome to the queued callbacks.
 */
package com.example.zuizhongban.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig
import com.example.zuizhongban.MyApplication
import java.util.concurrent.CopyOnWriteArrayList

object TTAdManagerHolder {
    
    private const val TAG = "TTAdManagerHolder"
    
    /**
     * Mirrors the return value of TTAdSdk.init and is reset to false on an exception. Once true,
     * later calls skip init and go straight to checking readiness.
     */
    @Volatile
    private var hasInit = false
    
    /**
     * Set to true only inside the start success callback, and cleared on start failure or
     * exception.
     */
    @Volatile
    private var hasStart = false
    
    /**
     * Becomes true only when waitForSdkReady sees a non-null manager. Every failure path sets it
     * back to false.
     */
    @Volatile
    private var isAdManagerReady = false
    
    /**
     * Used both to move init onto the main thread and to schedule the delayed readiness polls.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * Holds callbacks waiting for the next result. The copy-on-write list lets callers add entries
     * while dispatchResult is iterating a snapshot.
     */
    private val pendingCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()
    
    fun ensureInit(context: Context, callback: (Boolean) -> Unit) {
        Log.i(TAG, "【穿山甲SDK】ensureInit 被调用")
        
        // When the application object is not MyApplication, the privacy check is skipped and
        // initialization goes ahead.
        val app = context.applicationContext as? MyApplication
        if (app != null && !app.isPrivacyAgreed) {
            Log.w(TAG, "【穿山甲SDK】✗ 用户未同意隐私政策，禁止初始化SDK")
            callback(false)
            return
        }
        
        if (isSdkReady()) {
            Log.i(TAG, "【穿山甲SDK】✓ SDK已就绪，直接回调成功")
            callback(true)
            return
        }
        
        Log.i(TAG, "【穿山甲SDK】SDK未就绪，添加到待处理回调列表")
        // The callback is queued before init starts because init may finish synchronously on the
        // main thread and dispatch its result before this method returns. Each concurrent caller
        // queues its own callback.
        pendingCallbacks.add(callback)
        
        initSdkInternal(context.applicationContext)
    }
    
    fun ensureInit(activity: Activity, onResult: (Boolean) -> Unit) {
        ensureInit(activity.applicationContext, onResult)
    }
    
    /**
     * Re-reads the manager as well as the flags, so this returns false if the SDK no longer hands
     * one out.
     */
    fun canRequestAds(): Boolean {
        return isSdkReady() && TTAdSdk.getAdManager() != null
    }
    
    fun getAdManager(): TTAdManager? {
        return if (isSdkReady()) TTAdSdk.getAdManager() else null
    }
    
    private fun initSdkInternal(appContext: Context) {
        // A repeat call after a successful init either reports ready at once or starts a new poll
        // of the manager.
        if (hasInit) {
            Log.i(TAG, "【穿山甲SDK】SDK已初始化过")
            if (isSdkReady()) {
                Log.i(TAG, "【穿山甲SDK】✓ SDK已就绪，通知回调")
                dispatchResult(true)
            } else {
                Log.i(TAG, "【穿山甲SDK】SDK已初始化但未就绪，等待就绪...")
                waitForSdkReady()
            }
            return
        }
        
        val initTask = {
            try {
                val config = buildConfig(appContext)
                
                Log.i(TAG, "【穿山甲SDK】========== 开始初始化穿山甲SDK ==========")
                Log.i(TAG, "【穿山甲SDK】应用ID: ${config.appId}")
                Log.i(TAG, "【穿山甲SDK】应用名: ${config.appName}")
                Log.i(TAG, "【穿山甲SDK】调试模式: ${config.isDebug}")
                
                val initSuccess = TTAdSdk.init(appContext, config)
                hasInit = initSuccess
                
                if (initSuccess) {
                    Log.i(TAG, "【穿山甲SDK】✓ 初始化方法调用成功，开始启动SDK...")
                    startSdk()
                } else {
                    Log.e(TAG, "【穿山甲SDK】✗ 初始化失败：TTAdSdk.init 返回 false")
                    isAdManagerReady = false
                    dispatchResult(false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "【穿山甲SDK】✗ 初始化异常：${e.message}", e)
                hasInit = false
                isAdManagerReady = false
                dispatchResult(false)
            }
        }
        
        // Init always runs on the main thread. From the main thread it runs inline; from another
        // thread it is posted, so ensureInit returns before init happens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initTask.invoke()
        } else {
            mainHandler.post { initTask.invoke() }
        }
    }
    
    private fun startSdk() {
        // Skips a second start when both start and readiness have already been confirmed.
        if (hasStart && isAdManagerReady) {
            Log.i(TAG, "【穿山甲SDK】✓ SDK已启动且就绪")
            dispatchResult(true)
            return
        }
        
        try {
            Log.i(TAG, "【穿山甲SDK】调用 TTAdSdk.start()...")
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    hasStart = true
                    
                    try {
                        val adManager = TTAdSdk.getAdManager()
                        
                        val sdkVersion = adManager?.sdkVersion ?: "未知"
                        
                        Log.i(TAG, "【穿山甲SDK】========== SDK启动成功 ==========")
                        Log.i(TAG, "【穿山甲SDK】✓ SDK版本: $sdkVersion")
                    } catch (e: Exception) {
                        Log.i(TAG, "【穿山甲SDK】✓ SDK启动成功（版本获取失败）")
                    }
                    
                    // A successful start does not guarantee that getAdManager is non-null yet, so
                    // readiness is confirmed by polling.
                    waitForSdkReady()
                }
                
                override fun fail(code: Int, msg: String?) {
                    hasStart = false
                    isAdManagerReady = false
                    
                    Log.e(TAG, "【穿山甲SDK】✗ SDK启动失败")
                    Log.e(TAG, "  • 错误码: $code")
                    Log.e(TAG, "  • 错误信息: $msg")
                    
                    dispatchResult(false)
                }
            })
        } catch (e: Exception) {
            hasStart = false
            isAdManagerReady = false
            Log.e(TAG, "【穿山甲SDK】✗ 调用 TTAdSdk.start 异常：${e.message}", e)
            dispatchResult(false)
        }
    }
    
    // Polls for the AdManager every 500 ms, giving up after 30 attempts
    private fun waitForSdkReady(attempt: Int = 0) {
        // An exception from getAdManager is treated like null, so the poll keeps retrying instead
        // of failing.
        val manager = try {
            TTAdSdk.getAdManager()
        } catch (e: Exception) {
            null
        }
        
        if (manager != null) {
            isAdManagerReady = true
            Log.i(TAG, "【穿山甲SDK】✓ AdManager已就绪（尝试${attempt + 1}次）")
            Log.i(TAG, "【穿山甲SDK】========== SDK完全就绪，可以请求广告 ==========")
            dispatchResult(true)
            return
        }
        
        // Attempt numbers run from 0 to 30, so the manager is checked up to 31 times with 500 ms
        // gaps, about 15 seconds, before failure is reported.
        if (attempt >= 30) {
            Log.e(TAG, "【穿山甲SDK】✗ 初始化超时（已尝试30次），AdManager仍为null")
            isAdManagerReady = false
            dispatchResult(false)
            return
        }
        
        // Logs on attempts 0, 5, 10, 15, 20 and 25, which show as 1/30, 6/30 and so on up to
        // 26/30.
        if (attempt == 0 || attempt % 5 == 0) {
            Log.d(TAG, "【穿山甲SDK】等待 AdManager 就绪... (尝试${attempt + 1}/30)")
        }
        
        mainHandler.postDelayed({ waitForSdkReady(attempt + 1) }, 500)
    }
    
    private fun buildConfig(context: Context): TTAdConfig {
        val app = context.applicationContext as? MyApplication
        
        // When the app is not MyApplication or a getter returns null, a literal placeholder ID and
        // the manifest's application label are used.
        val appId = app?.getPangleAppId() ?: "YOUR_PANGLE_APP_ID"
        val appName = app?.getPangleAppName() ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        app?.isPrivacyAgreed
        
        // Mediation is on, debug logging is off and multi-process support is disabled.
        return TTAdConfig.Builder()
            .appId(appId)
            .appName(appName)
            .useMediation(true)
            .debug(false)
            .themeStatus(0)
            .supportMultiProcess(false)
            .allowShowNotify(true)
            .directDownloadNetworkType(4)
            .titleBarTheme(1)
            .customController(object : TTCustomController() {
                // Location and external-storage writes are refused to the SDK, while Android ID,
                // phone state and Wi-Fi state are allowed.
                override fun isCanUseLocation(): Boolean = false
                override fun isCanUseWriteExternal(): Boolean = false
                override fun isCanUseAndroidId(): Boolean = true
                override fun isCanUsePhoneState(): Boolean = true
                override fun isCanUseWifiState(): Boolean = true
                // For the mediation layer, programmatic recommendation is enabled and personalized
                // ads are not limited.
                override fun getMediationPrivacyConfig(): MediationPrivacyConfig {
                    return object : MediationPrivacyConfig() {
                        override fun isProgrammaticRecommend(): Boolean = true
                        override fun isLimitPersonalAds(): Boolean = false
                    }
                }
            })
            .build()
    }
    
    /**
     * Each queued callback runs once with the shared result. A throwing callback is logged and
     * does not stop the rest. The callbacks it ran are then taken off the list (one queued
     * meanwhile waits for the next result), and with no callbacks this does nothing.
     */
    private fun dispatchResult(success: Boolean) {
        if (pendingCallbacks.isEmpty()) {
            Log.d(TAG, "【穿山甲SDK】无待处理回调")
            return
        }
        
        Log.i(TAG, "【穿山甲SDK】通知 ${pendingCallbacks.size} 个待处理回调，结果: ${if (success) "✓ 成功" else "✗ 失败"}")
        val callbacks = pendingCallbacks.toList()
        callbacks.forEach { callback ->
            try {
                callback.invoke(success)
            } catch (e: Exception) {
                Log.e(TAG, "【穿山甲SDK】✗ 通知初始化结果异常：${e.message}", e)
            }
        }
        pendingCallbacks.removeAll(callbacks)
        Log.d(TAG, "【穿山甲SDK】✓ 回调列表已清空")
    }
    
    /**
     * Readiness requires init, start and a confirmed manager. Because every failure path clears
     * isAdManagerReady, this returns false after any failure until a later attempt succeeds.
     */
    fun isSdkReady(): Boolean {
        return hasInit && hasStart && isAdManagerReady
    }
}
