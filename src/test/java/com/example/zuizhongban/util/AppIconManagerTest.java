/*
 * Checks that AppIconManager.toggleIcon switches the app's launcher entry between two activity
 * aliases and back, and that isAltIcon and isDefaultIcon agree with what the package manager
 * resolves.
 */
package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.example.zuizhongban.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIconManagerTest {
    private final AppHost host = new AppHost();
    private final PackageManager pm = host.app.getPackageManager();

    private String launcherEntry() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // Exactly one launcher activity must resolve for this package, so a toggle has to disable
        // one alias whenever it enables the other.
        assertEquals(1, pm.queryIntentActivities(main, 0).size());
        return pm.queryIntentActivities(main, 0).get(0).activityInfo.name;
    }

    @Test
    public void togglesTheLauncherBetweenTheTwoAliases() {
        String def = "com.example.zuizhongban.SplashActivityDefault", alt = "com.example.zuizhongban.SplashActivityAlt";
        assertEquals(def, launcherEntry());

        // One toggle leaves the alt alias explicitly enabled and the default explicitly disabled;
        // a second toggle restores the default entry.
        AppIconManager.toggleIcon(host.app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(host.app, alt)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(host.app, def)));
        assertEquals(alt, launcherEntry());
        assertTrue(AppIconManager.isAltIcon(host.app));

        AppIconManager.toggleIcon(host.app);
        assertEquals(def, launcherEntry());
        assertTrue(AppIconManager.isDefaultIcon(host.app));
    }
}
