/*
 * Toggles a file's favorite state only when MyApplication.mUserData is set. Otherwise it shows a
 * short toast asking the user to log in first and opens SmsLoginActivity.
 */
package com.example.zuizhongban.voice

import com.example.zuizhongban.MyApplication
import com.example.zuizhongban.activity.SmsLoginActivity

internal class ToggleFavoriteAction(
    private val context: android.content.Context,
    private val viewModel: VoiceDetailViewModel,
    private val file: VoiceFile
) : () -> Unit {
    override fun invoke() {
        if (MyApplication.mUserData == null) {
            android.widget.Toast.makeText(context, "请先登录后再使用收藏功能", android.widget.Toast.LENGTH_SHORT).show()
            val intent = android.content.Intent(context, SmsLoginActivity::class.java)
            context.startActivity(intent)
            // Returning here keeps toggleFavorite from running while mUserData is null.
            return
        }
        viewModel.toggleFavorite(file)
    }
}
