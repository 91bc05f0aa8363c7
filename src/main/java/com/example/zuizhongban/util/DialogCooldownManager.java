/*
 * Rate-limits prompts per key by storing each key's last show time in milliseconds through
 * SharePreferenceUtils under a prefixed name.
 */
package com.example.zuizhongban.util;

import android.content.Context;

/**
 * 弹窗/提示冷却：同一个key在冷却时间内只显示一次，上次显示时间存在SharePreferenceUtils里
 */
public class DialogCooldownManager {
    private static final long COOLDOWN_MS = 3000L; // 冷却时间：3秒
    private static final String KEY_PREFIX = "dialog_cooldown_";

    public static boolean canShow(Context context, String key) {
        Object last = SharePreferenceUtils.get(context, KEY_PREFIX + key, 0L);
        // Anything not stored as a Long counts as 0, so that key can show. E.g. last shown at
        // 10000 ms and now 12000 ms: 2000 is below 3000, so the result is false.
        long lastTime = last instanceof Long ? (Long) last : 0L;
        return System.currentTimeMillis() - lastTime >= COOLDOWN_MS;
    }

    public static void markShown(Context context, String key) {
        SharePreferenceUtils.put(context, KEY_PREFIX + key, System.currentTimeMillis());
    }

    /**
     * 可以显示则记录本次显示并返回true
     */
    public static boolean checkAndMark(Context context, String key) {
        // Returning false leaves the stored time untouched, so the cooldown runs from the last
        // time the prompt actually showed.
        if (!canShow(context, key)) {
            return false;
        }
        markShown(context, key);
        return true;
    }
}
