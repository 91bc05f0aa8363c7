/*
 * Static wrappers over android.os.Build returning brand, model, release version, API level and
 * build fingerprint, plus one method that writes all five to the debug log under one tag.
 */
package com.example.zuizhongban.util;

import android.os.Build;
import android.util.Log;

/**
 * 设备信息（登录时上报）
 */
public class DeviceInfoUtil {
    private static final String TAG = "DeviceInfoUtil";

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * Goes through the same getters, so the log shows exactly what callers would receive.
     */
    public static void logDeviceInfo() {
        Log.d(TAG, "设备品牌: " + getDeviceBrand());
        Log.d(TAG, "设备型号: " + getDeviceModel());
        Log.d(TAG, "Android版本: " + getAndroidVersion());
        Log.d(TAG, "API级别: " + getApiLevel());
        Log.d(TAG, "设备指纹: " + getDeviceFingerprint());
    }
}
