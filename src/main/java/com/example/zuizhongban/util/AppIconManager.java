package com.example.zuizhongban.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Manages switching between different app icons
 * Supports two icons via activity aliases: SplashActivityDefault and SplashActivityAlt
 */
public class AppIconManager {
    
    // Icon type constants
    public static final int ICON_DEFAULT = 0;
    public static final int ICON_ALT = 1;
    
    // Alias class names for PackageManager
    private static final String ALIAS_DEFAULT = "com.example.zuizhongban.SplashActivityDefault";
    private static final String ALIAS_ALT = "com.example.zuizhongban.SplashActivityAlt";
    
    private static final String PREF_KEY_ICON_TYPE = "app_icon_type";
    
    /**
     * Switch to a specific app icon
     * @param context Application context
     * @param iconType ICON_DEFAULT or ICON_ALT
     */
    public static void switchIcon(Context context, int iconType) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        
        String enableAlias;
        String disableAlias;
        
        if (iconType == ICON_ALT) {
            enableAlias = ALIAS_ALT;
            disableAlias = ALIAS_DEFAULT;
        } else {
            enableAlias = ALIAS_DEFAULT;
            disableAlias = ALIAS_ALT;
        }
        
        // Disable the current icon first
        ComponentName disableComponent = new ComponentName(packageName, disableAlias);
        packageManager.setComponentEnabledSetting(
            disableComponent,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP  // DONT_KILL_APP to avoid immediate app termination
        );
        
        // Then enable the new icon
        ComponentName enableComponent = new ComponentName(packageName, enableAlias);
        packageManager.setComponentEnabledSetting(
            enableComponent,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        );
        
        // Save the selected icon type to SharedPreferences
        SharePreferenceUtils.put(context, PREF_KEY_ICON_TYPE, iconType);
    }
    
    /**
     * Switch to default icon
     */
    public static void switchToDefault(Context context) {
        switchIcon(context, ICON_DEFAULT);
    }
    
    /**
     * Switch to alternative icon
     */
    public static void switchToAlt(Context context) {
        switchIcon(context, ICON_ALT);
    }
    
    /**
     * Get currently selected icon type
     * @param context Application context
     * @return ICON_DEFAULT or ICON_ALT
     */
    public static int getCurrentIconType(Context context) {
        Object value = SharePreferenceUtils.get(context, PREF_KEY_ICON_TYPE, ICON_DEFAULT);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return ICON_DEFAULT;
    }
    
    /**
     * Check if default icon is currently selected
     */
    public static boolean isDefaultIcon(Context context) {
        return getCurrentIconType(context) == ICON_DEFAULT;
    }
    
    /**
     * Check if alternative icon is currently selected
     */
    public static boolean isAltIcon(Context context) {
        return getCurrentIconType(context) == ICON_ALT;
    }
    
    /**
     * Toggle between the two icons
     */
    public static void toggleIcon(Context context) {
        if (isDefaultIcon(context)) {
            switchToAlt(context);
        } else {
            switchToDefault(context);
        }
    }
}
