/*
 * Downloads an APK over HTTP with OkHttp into the app's download folder, optionally shows a
 * progress dialog that cannot be cancelled, and then opens the package installer through a
 * FileProvider URI. downloadApk passes the request on to downloadApkWithCallback, which queues it;
 * OkHttp runs the callback on a background thread, which writes the body to disk and posts every
 * dialog change and DownloadCallback event to the main-thread handler. The singleton keeps its
 * state between calls: the weak Activity reference, the dialog and the current Call. A new
 * download replaces the stored call and dialog. cancelDownload cancels the stored call and clears
 * the dialog and the Activity reference.
 */
package com.example.zuizhongban.update

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.example.zuizhongban.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ApkDownloadManager {
    
    private const val TAG = "ApkDownload"
    /**
     * Held weakly so the singleton does not keep a finished Activity in memory; it is read when
     * the download completes to choose the context for the install.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Set only when showDownloadDialog succeeds; while it is null, progress updates and dismiss
     * calls do nothing.
     */
    private var progressDialog: Dialog? = null
    /**
     * OkHttp's enqueue callbacks arrive on a background thread, so every dialog update and user
     * callback is posted through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentCall: Call? = null
    
    /**
     * OkHttp applies the read timeout to each read, so a slow but steady download of any length
     * does not time out.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    
    fun downloadApk(
        context: Context,
        url: String,
        versionName: String,
        callback: DownloadCallback? = null
    ) {
        // This entry point always asks for the progress dialog.
        downloadApkWithCallback(context, url, versionName, true, callback)
    }
    
    fun downloadApkWithCallback(
        context: Context,
        url: String,
        versionName: String,
        showProgressDialog: Boolean = true,
        callback: DownloadCallback? = null
    ) {
        Log.d(TAG, "开始下载APK: $url")
        
        // 保存Activity引用
        if (context is Activity) {
            // A dialog needs an Activity window, so for any other context no dialog appears, even
            // when showProgressDialog is true.
            activityRef = WeakReference(context)
            // 显示进度弹窗
            if (showProgressDialog) {
                showDownloadDialog(context)
            }
        }
        
        // The name comes from versionName; for example "1.2" gives changevoice-1.2.apk.
        val fileName = "changevoice-${versionName}.apk"
        // getExternalFilesDir returns null when external storage is unavailable, and the file then
        // goes to internal storage.
        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        val apkFile = File(downloadDir, fileName)
        
        // 如果文件已存在，先删除
        if (apkFile.exists()) {
            // The old file is removed before the request starts, so if the download fails no stale
            // copy of this version is left.
            apkFile.delete()
        }
        
        val request = Request.Builder().url(url).build()
        currentCall = client.newCall(request)
        // enqueue returns at once; the result arrives later through one of the two callbacks
        // below.
        currentCall!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "下载失败: ${e.message}", e)
                // Posted so that the dialog dismiss and the user callback run on the main thread.
                mainHandler.post {
                    dismissDialog()
                    callback?.onError("下载失败: ${e.message}")
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                // A response that is not 2xx, such as 404, reports an error and writes no file.
                if (!response.isSuccessful) {
                    val errorMsg = "下载失败: HTTP ${response.code}"
                    Log.e(TAG, errorMsg)
                    mainHandler.post {
                        dismissDialog()
                        callback?.onError(errorMsg)
                    }
                    return
                }
                
                try {
                    // 写入文件
                    (response.body ?: throw IOException("Empty response body")).let { body ->
                        val totalBytes = body.contentLength()
                        // contentLength is -1 when the server sends no length, and integer
                        // division rounds down; for example 5,500,000 bytes logs as 5MB.
                        val contentLengthMB = totalBytes / 1024 / 1024
                        Log.d(TAG, "文件大小: ${contentLengthMB}MB")
                        
                        // use closes both streams even when a read or write throws, so the catch
                        // block below sees a closed file.
                        FileOutputStream(apkFile).use { outputStream ->
                            body.byteStream().use { inputStream ->
                                val buffer = ByteArray(8192)
                                var bytesRead: Long = 0
                                var chunkLength: Int
                                var lastProgress = 0
                                
                                // read returns -1 at end of stream; also stores each chunk size so
                                // the write uses only the bytes actually read.
                                while (inputStream.read(buffer).also { chunkLength = it } != -1) {
                                    outputStream.write(buffer, 0, chunkLength)
                                    bytesRead += chunkLength
                                    
                                    // Computed in Long to avoid overflow; for example 3,000,000 of
                                    // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. With
                                    // an unknown length it stays 0, so no progress is posted.
                                    val progress = if (totalBytes > 0) {
                                        ((bytesRead * 100) / totalBytes).toInt()
                                    } else {
                                        0
                                    }
                                    
                                    // Posting only when the percentage changes limits the posts to
                                    // at most 100 when the length is accurate, instead of one per
                                    // 8 KB chunk.
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        mainHandler.post {
                                            updateDialogProgress(progress)
                                            callback?.onProgress(progress)
                                        }
                                    }
                                }
                            }
                        }
                        
                        Log.d(TAG, "下载完成: ${apkFile.absolutePath}")
                        
                        // 下载完成，关闭弹窗
                        mainHandler.post {
                            // This runs after both streams are closed, so onComplete and the
                            // installer see the whole file. The install prefers a live Activity
                            // and otherwise uses the application context, which works because
                            // installApk adds FLAG_ACTIVITY_NEW_TASK.
                            dismissDialog()
                            callback?.onComplete(apkFile)
                            
                            // 自动安装
                            val activity = activityRef?.get()
                            if (activity != null) {
                                installApk(activity, apkFile)
                            } else {
                                installApk(context.applicationContext, apkFile)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catches a missing body and any read or write failure; the file on disk may
                    // then be only partly written.
                    Log.e(TAG, "保存文件失败: ${e.message}", e)
                    mainHandler.post {
                        dismissDialog()
                        callback?.onError("保存失败: ${e.message}")
                    }
                }
            }
        })
    }
    
    private fun showDownloadDialog(activity: Activity) {
        try {
            // Inflated with no parent, so the root's layout params are ignored; setLayout below
            // sizes the window instead.
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_download_progress, null)
            val dialog = Dialog(activity, R.style.TransparentDialog)
            dialog.setContentView(view)
            // Back and outside touches cannot close it; only dismissDialog does.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            
            // 设置窗口属性
            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            
            dialog.show()
            // Stored only after show succeeds; if an exception is thrown, the field keeps its
            // earlier value.
            progressDialog = dialog
            
            Log.d(TAG, "下载进度弹窗已显示")
        } catch (e: Exception) {
            Log.e(TAG, "显示进度弹窗失败: ${e.message}", e)
        }
    }
    
    private fun updateDialogProgress(progress: Int) {
        try {
            // The views are looked up on each update; a missing id leaves that view unchanged.
            progressDialog?.let { dialog ->
                val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)
                val tvProgress = dialog.findViewById<TextView>(R.id.tvProgress)
                
                progressBar?.progress = progress
                tvProgress?.text = "$progress%"
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新进度失败: ${e.message}", e)
        }
    }
    
    private fun dismissDialog() {
        try {
            progressDialog?.dismiss()
            // Cleared so that progress posts still queued after the dismiss do nothing.
            progressDialog = null
            Log.d(TAG, "下载进度弹窗已关闭")
        } catch (e: Exception) {
            Log.e(TAG, "关闭弹窗失败: ${e.message}", e)
        }
    }
    
    fun installApk(context: Context, file: File) {
        Log.d(TAG, "准备安装APK: ${file.absolutePath}, exists=${file.exists()}, size=${file.length()}")
        
        // If the file is missing, the method logs and returns without starting any activity.
        if (!file.exists()) {
            Log.e(TAG, "APK文件不存在")
            return
        }
        
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK lets a non-Activity context start the installer; the read grant lets
                // the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            // The authority must match a provider declared as the package name plus
            // ".fileprovider"; getUriForFile throws if the file is outside that provider's paths,
            // and the catch below logs it.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            
            Log.d(TAG, "安装URI: $uri")
            
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "安装APK失败: ${e.message}", e)
        }
    }
    
    fun cancelDownload(context: Context) {
        // After the cancel, OkHttp fails the call or the stream read, and the callbacks above then
        // dismiss the dialog and deliver onError.
        currentCall?.cancel()
        currentCall = null
        dismissDialog()
        activityRef = null
    }
    
    /**
     * All three methods are called on the main thread through mainHandler.
     */
    interface DownloadCallback {
        fun onProgress(progress: Int)
        fun onComplete(file: File)
        fun onError(message: String)
    }
}
