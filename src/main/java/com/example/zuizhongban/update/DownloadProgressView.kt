/*
 * Shows a progress bar at the top of an Activity's content frame, just below the status bar, in
 * place of a dialog. Each public method posts its work to the main handler, so callers may use any
 * thread and the work runs in call order. Only one bar exists at a time: show removes any earlier
 * one, showComplete and showError schedule hide after 2 and 3 seconds, and hide fades the bar out
 * before removeView detaches it and clears the state. Calls made before show or after removal do
 * nothing, because progressView is null then.
 */
package com.example.zuizhongban.update

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.example.zuizhongban.R
import java.lang.ref.WeakReference

object DownloadProgressView {
    
    private const val TAG = "DownloadProgress"
    /**
     * The only overlay that is shown; null when none is attached.
     */
    private var progressView: View? = null
    private var activityRef: WeakReference<Activity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    
    fun show(activity: Activity) {
        mainHandler.post {
            try {
                // Removes any earlier overlay so that repeated show calls do not stack bars.
                removeView()
                
                activityRef = WeakReference(activity)
                progressView = LayoutInflater.from(activity).inflate(R.layout.view_download_progress, null)
                
                // android.R.id.content is a FrameLayout, so FrameLayout params with gravity apply.
                val decor = activity.window.decorView as ViewGroup
                val content = decor.findViewById<FrameLayout>(android.R.id.content)
                
                // 添加到内容布局顶部，位于状态栏下方
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.TOP
                    // The top margin equals the status bar height, or 0 when the platform
                    // dimension is not found.
                    topMargin = getStatusBarHeight(activity)
                }
                
                content.addView(progressView, params)
                
                // 显示动画
                progressView?.alpha = 0f
                // The bar starts fully transparent and fades to opaque over 200 ms.
                progressView?.animate()?.alpha(1f)?.setDuration(200)?.start()
                
                Log.d(TAG, "下载进度条已显示")
            } catch (e: Exception) {
                Log.e(TAG, "显示进度条失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * status defaults to the in-progress label, and each update also resets the status text.
     */
    fun updateProgress(progress: Int, status: String = "下载中") {
        mainHandler.post {
            try {
                progressView?.let { view ->
                    val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
                    val tvProgress = view.findViewById<android.widget.TextView>(R.id.tvProgress)
                    val tvStatus = view.findViewById<android.widget.TextView>(R.id.tvStatus)

                    progressBar?.progress = progress
                    tvProgress?.text = "$progress%"
                    tvStatus?.text = status
                }
            } catch (e: Exception) {
                Log.e(TAG, "更新进度失败: ${e.message}", e)
            }
        }
    }
    
    fun showComplete() {
        mainHandler.post {
            try {
                progressView?.let { view ->
                    val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
                    val tvProgress = view.findViewById<android.widget.TextView>(R.id.tvProgress)
                    val tvStatus = view.findViewById<android.widget.TextView>(R.id.tvStatus)

                    progressBar?.progress = 100
                    tvProgress?.text = "100%"
                    tvStatus?.text = "下载完成，正在安装..."

                    // 2秒后隐藏
                    mainHandler.postDelayed({
                        // hide posts again itself, so the fade begins one more main-loop turn
                        // after the 2000 ms delay.
                        hide()
                    }, 2000)
                }
            } catch (e: Exception) {
                Log.e(TAG, "显示完成状态失败: ${e.message}", e)
            }
        }
    }
    
    fun showError(message: String) {
        mainHandler.post {
            try {
                progressView?.let { view ->
                    val tvStatus = view.findViewById<android.widget.TextView>(R.id.tvStatus)
                    tvStatus?.text = message
                    // The error text keeps this colour until the view is removed; a later show
                    // inflates a new view.
                    tvStatus?.setTextColor(0xFFFF5722.toInt())

                    // 3秒后隐藏
                    mainHandler.postDelayed({
                        hide()
                    }, 3000)
                }
            } catch (e: Exception) {
                Log.e(TAG, "显示错误状态失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * Fades out over 200 ms and removes the view when the animation ends; if starting the
     * animation throws, the view is removed at once.
     */
    fun hide() {
        mainHandler.post {
            try {
                progressView?.let { view ->
                    view.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .setListener(object : android.animation.AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: android.animation.Animator) {
                                removeView()
                            }
                        })
                        .start()
                }
            } catch (e: Exception) {
                removeView()
            }
        }
    }
    
    /**
     * Detaches the view from whatever parent it has and clears both references; when no view is
     * shown it only logs.
     */
    private fun removeView() {
        try {
            progressView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
            }
            progressView = null
            activityRef = null
            Log.d(TAG, "下载进度条已隐藏")
        } catch (e: Exception) {
            Log.e(TAG, "移除进度条失败: ${e.message}", e)
        }
    }
    
    private fun getStatusBarHeight(context: Context): Int {
        // Looks up the platform's status bar dimension by name; an id of 0 means it was not found.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
}
