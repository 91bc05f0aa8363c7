/*
 * Stores and reads single values in one private preferences file, choosing the typed setter from
 * the runtime type of the value. Because get returns whatever type was stored, callers must check
 * or cast the result, as DialogCooldownManager does for Long.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取工具（所有数据存在同一个文件里）
 */
public class SharePreferenceUtils {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 按值的类型保存
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSp(context).edit();
        // Checked in the order String, Integer, Boolean, Long, Float; null removes the key, and
        // any other object, such as a Double, is saved as its toString text and comes back from
        // get as a String.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }

    /**
     * 取出保存的值（保存时的类型），没有则返回默认值
     */
    public static Object get(Context context, String key, Object defaultValue) {
        // Reading through getAll keeps the stored type, so a key saved as Long returns a Long even
        // when the default is of another type.
        Object value = getSp(context).getAll().get(key);
        return value != null ? value : defaultValue;
    }

    public static boolean contains(Context context, String key) {
        return getSp(context).contains(key);
    }

    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }
}
