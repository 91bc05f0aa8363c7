/*
 * Sends a voice clip to a chat app. First it checks the daily send limit, then downloads the clip
 * to the cache and arms the activity's audio-focus handler to play it once. Finally it opens the
 * first installed app from a package list. openWechatWithFile and openQQWithFile differ only in
 * the list and the display name, and sendVoiceToApp does the work on the view model's scope. The
 * trailing functions wrap the detail row and share card actions as () -> Unit values for the
 * screen.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import com.example.zuizhongban.activity.MainTabActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal val WECHAT_PACKAGES = listOf("com.tencent.mm")
/**
 * Tried in list order, and the first package that launches wins, so the order decides which of
 * these apps opens.
 */
internal val QQ_PACKAGES = listOf(
    "com.tencent.mobileqq",
    "com.tencent.qqlite",
    "com.tencent.tim",
    "com.tencent.qq",
    "com.tencent.qqmusic",
    "com.tencent.mobileqqi"
)

/**
 * 下载语音后打开微信，在微信中按住说话时由音频焦点管理器播放
 */
fun openWechatWithFile(context: Context, file: VoiceFile, packName: String, viewModel: VoiceDetailViewModel) {
    // The cache name is packName_fileName, so equal file names in different packs get separate
    // cache files.
    sendVoiceToApp(
        context,
        viewModel.viewModelScope,
        viewModel.getVoiceFileUrl(packName, file.name),
        "${packName}_${file.name}",
        WECHAT_PACKAGES,
        "微信"
    )
}

/**
 * 下载语音后打开QQ（依次尝试各QQ包名）
 */
fun openQQWithFile(context: Context, file: VoiceFile, packName: String, viewModel: VoiceDetailViewModel) {
    sendVoiceToApp(
        context,
        viewModel.viewModelScope,
        viewModel.getVoiceFileUrl(packName, file.name),
        "${packName}_${file.name}",
        QQ_PACKAGES,
        "QQ"
    )
}

internal fun sendVoiceToApp(
    context: Context,
    scope: CoroutineScope,
    url: String,
    fileName: String,
    packages: List<String>,
    appName: String
) {
    val limitManager = VipLimitManager.getInstance(context)
    val (canSend, reason) = limitManager.canSendAudio()
    if (!canSend) {
        Toast.makeText(context, reason, Toast.LENGTH_SHORT).show()
        return
    }

    scope.launch {
        // Only the download runs on IO; the toasts and launches after it run back on the scope's
        // own dispatcher.
        val voiceFile = withContext(Dispatchers.IO) { downloadVoiceFile(context, url, fileName) }
        if (voiceFile == null) {
            Toast.makeText(context, "语音下载失败，请检查网络连接", Toast.LENGTH_SHORT).show()
            return@launch
        }

        // 一次性模式：对方应用开始录音时播放这段语音
        (context as? MainTabActivity)?.audioFocusHandler?.let { handler ->
            handler.setRecordFileOneTime(voiceFile.absolutePath)
            // Clears the flag that own playback sets, once the file is armed.
            handler.setNotMe(false)
        }

        // any stops at the first package that launches. The send is counted only then, so a failed
        // download or a missing app uses none of the limit.
        if (packages.any { launchApp(context, it) }) {
            limitManager.recordSendUsage()
            Toast.makeText(context, "请在${appName}中按住说话发送语音", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "未安装${appName}，请先安装${appName}应用", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * 下载到缓存目录；已下载过的文件直接复用，失败返回 null
 */
private fun downloadVoiceFile(context: Context, url: String, fileName: String): File? {
    // Slashes become underscores so a name never creates subfolders; for example "pack_a/b.mp3" is
    // stored as voice_pack/pack_a_b.mp3.
    val target = File(File(context.cacheDir, "voice_pack"), fileName.replace('/', '_'))
    // A non-empty file already on disk is reused without any request; an empty one is downloaded
    // again.
    if (target.exists() && target.length() > 0) return target
    return try {
        val client = OkHttpClient.Builder()
            .connectTimeout(VoicePackConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(VoicePackConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) {
                Log.w("VoicePackShare", "下载失败: HTTP ${response.code} $url")
                // Returning from inside use closes the response first, and no file is written.
                return null
            }
            // The voice_pack folder is created only when there is a body to write.
            target.parentFile?.mkdirs()
            target.outputStream().use { body.byteStream().copyTo(it) }
        }
        target
    } catch (e: Exception) {
        Log.e("VoicePackShare", "下载失败: $url", e)
        // Removes a partial file, which the length check above would otherwise reuse as complete.
        target.delete()
        null
    }
}

private fun launchApp(context: Context, packageName: String): Boolean {
    return try {
        // Null means the package is missing or has no launcher entry, so the caller moves on to
        // the next package.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        // NEW_TASK lets the launch work from a context that is not an Activity. Assigning the
        // flags replaces any the launch intent carried.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.w("VoicePackShare", "无法打开 $packageName: ${e.message}")
        false
    }
}

// 详情页每行的点击动作
internal fun playVoiceAction(
    context: Context,
    file: VoiceFile,
    packName: String,
    viewModel: VoiceDetailViewModel,
    uiState: State<VoiceDetailUiState>
): () -> Unit = PlayPauseFileAction(context, file, packName, viewModel, uiState)

internal fun favoriteVoiceAction(context: Context, viewModel: VoiceDetailViewModel, file: VoiceFile): () -> Unit =
    ToggleFavoriteAction(context, viewModel, file)

/**
 * context is not used; the share card shows only through view model state.
 */
internal fun shareVoiceAction(
    @Suppress("UNUSED_PARAMETER") context: Context,
    viewModel: VoiceDetailViewModel,
    file: VoiceFile
): () -> Unit = ShowShareCardAction(viewModel, file)

internal fun shareCardWechat(
    context: Context,
    file: VoiceFile,
    packName: String,
    viewModel: VoiceDetailViewModel
): () -> Unit = WechatShareAction(context, file, packName, viewModel)

internal fun shareCardQq(
    context: Context,
    file: VoiceFile,
    packName: String,
    viewModel: VoiceDetailViewModel
): () -> Unit = QqShareAction(context, file, packName, viewModel)

/**
 * Hides the share card through the view model.
 */
internal fun shareCardDismiss(viewModel: VoiceDetailViewModel): () -> Unit = HideShareCardAction(viewModel)
