/*
 * Gathers small audio moderation helpers. One is a gate that reports whether an action may go
 * ahead and can warn the user with a Toast. Another shows a Toast for the current state, another
 * builds a message from a rejection reason, and another logs a state change. Each takes the
 * moderation flag from the caller and keeps no state.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 音频审核状态检查工具类
 * 提供统一的音频审核状态判断逻辑
 */
public class AudioModerationChecker {
    private static final String TAG = "🛡️AudioModerationChecker";
    
    /**
     * 检查音频是否通过审核
     * @param isAudioModerationPassed 当前音频审核状态
     * @param context 上下文（用于显示Toast）
     * @param showToast 是否显示提示消息
     * @return true表示通过审核，可以执行后续操作；false表示音频不可用
     */
    public static boolean checkModerationStatus(boolean isAudioModerationPassed, Context context, boolean showToast) {
        // A false flag blocks the action whether the audio is still under review or was rejected,
        // and the toast text covers both cases.
        if (!isAudioModerationPassed) {
            Log.w(TAG, "❌ 音频未通过审核，操作被阻止");
            
            // A null context skips the Toast but still returns false, so callers without a Context
            // still get the verdict.
            if (showToast && context != null) {
                Toast.makeText(context, "音频正在审核中或未通过审核，暂时无法保存", Toast.LENGTH_LONG).show();
            }
            
            return false;
        }
        
        Log.i(TAG, "✅ 音频审核通过，允许操作");
        return true;
    }
    
    /**
     * 检查音频审核状态（未通过时显示Toast）
     * @param isAudioModerationPassed 当前音频审核状态
     * @param context 上下文
     * @return true表示通过审核
     */
    public static boolean checkModerationStatus(boolean isAudioModerationPassed, Context context) {
        return checkModerationStatus(isAudioModerationPassed, context, true);
    }
    
    /**
     * 显示音频审核状态信息
     * @param context 上下文
     * @param isAudioModerationPassed 当前音频审核状态
     */
    public static void showModerationStatusInfo(Context context, boolean isAudioModerationPassed) {
        // Without a context nothing is shown and nothing is logged.
        if (context == null) return;
        
        if (isAudioModerationPassed) {
            Toast.makeText(context, "✅ 音频审核通过", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "✅ 音频审核通过");
        } else {
            Toast.makeText(context, "⏳ 音频正在审核中，请稍后...", Toast.LENGTH_LONG).show();
            Log.w(TAG, "⏳ 音频正在审核中");
        }
    }
    
    /**
     * 构建审核失败的错误消息
     * @param reason 审核失败原因
     * @return 格式化的错误消息
     */
    public static String buildModerationFailureMessage(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "音频内容不符合规范，无法保存";
        }
        
        // Long reasons are cut to 47 characters plus three dots, which keeps the reason part at
        // 50; a 60-character reason keeps only its first 47. The length test uses the untrimmed
        // string.
        if (reason.length() > 50) {
            return "音频内容不符合规范：" + reason.substring(0, 47) + "...";
        }
        
        return "音频内容不符合规范：" + reason;
    }
    
    /**
     * 记录审核状态变更
     * @param oldStatus 旧状态
     * @param newStatus 新状态
     * @param reason 变更原因
     */
    public static void logModerationStateChange(boolean oldStatus, boolean newStatus, String reason) {
        Log.i(TAG, String.format("🔄 审核状态变更: %s -> %s, 原因: %s", 
              oldStatus ? "通过" : "未通过", 
              newStatus ? "通过" : "未通过", 
              reason != null ? reason : "无"));
    }
}
