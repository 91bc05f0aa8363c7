/*
 * Checks the app-update flow against StubServer: the start-up offer, the install-permission
 * screen, the download handed to the installer through the file provider, the once-a-day limit,
 * the manual check on the profile tab and the forced update. Outgoing intents are read from
 * host.outside. installIntent() picks out the install request among them.
 */
package com.example.zuizhongban.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.example.zuizhongban.AppHost;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.util.SharePreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        host = new AppHost();
        SharePreferenceUtils.put(host.app, "fi", true);
    }

    /**
     * Returns the first outgoing intent with the APK MIME type, or null while the download has not
     * finished; the waits below poll it.
     */
    private Intent installIntent() {
        for (Intent i : host.outside) {
            if ("application/vnd.android.package-archive".equals(i.getType())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void startupOffersNewerVersionOnceADayDownloadsAndAsksToInstall() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.texts().contains("发现新版本"), 10000));
        assertTrue(host.texts().contains("v1.5.6 可用 (当前: v1.5.5)"));

        // Turns off the package-install permission so the first 立即更新 has to ask for it.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
        host.click("立即更新"); // no permission to install apps yet: its settings screen first, no download
        // The first outgoing intent is that settings screen for this package, so nothing, no
        // install, left the app before it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.outside.get(0).getAction());
        assertEquals("package:com.example.zuizhongban", host.outside.get(0).getDataString());

        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        host.click("立即更新");
        assertTrue(host.runUntil(() -> installIntent() != null, 10000));
        // The file name carries the offered version 1.5.6 and lives in the app-specific Downloads
        // directory.
        File apk = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "changevoice-1.5.6.apk");
        Intent install = installIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer reads the APK through a content URI, so it needs both the read grant and
        // the fileprovider authority.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.example.zuizhongban.fileprovider", install.getData().getAuthority());
        assertTrue(apk.length() > 0);
        try (Cursor c = host.app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst()); // the provider serves the downloaded file under that URI
            assertEquals(apk.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // the same day a new start checks again but shows no dialog
        host.start(new Intent(host.app, MainTabActivity.class));
        // Six seconds covers the new check; the missing dialog shows the offer is made only once
        // per day.
        host.run(6000);
        assertFalse(host.texts().contains("发现新版本"));
    }

    @Test
    public void checkFromProfileTabTellsLatestOrOffersUpdate() {
        // A server versionCode of 109 is not newer, so start-up offers nothing and the manual
        // check answers with the latest-version toast.
        StubServer.setConfig("versionCode", "109");
        host.launch();
        host.run(4000);
        assertFalse(host.texts().contains("发现新版本"));
        host.tap("我的");
        host.tap("检查更新");
        assertTrue(host.runUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(host.texts().contains("发现新版本"));

        // Raising it to 111 with forceUpdate set makes the manual check show the forced dialog,
        // with no later button and not cancelable.
        StubServer.setConfig("versionCode", "111");
        StubServer.setConfig("forceUpdate", "true");
        host.tap("检查更新");
        assertTrue(host.runUntil(() -> host.texts().contains("重要更新"), 5000));
        assertFalse(host.texts().contains("稍后再说"));
        assertFalse(shadowOf(host.dialogs().get(host.dialogs().size() - 1)).isCancelable());
    }

    @Test
    public void forcedUpdateOpensScreenThatBackCannotCloseAndInstalls() {
        // At start-up a forced update opens ForceUpdateActivity instead of a dialog; onBackPressed
        // leaves it on top and not finishing.
        StubServer.setConfig("forceUpdate", "true");
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof ForceUpdateActivity, 10000));
        assertTrue(host.texts().contains("重要更新"));
        host.top().onBackPressed();
        host.run(100);
        assertTrue(host.top() instanceof ForceUpdateActivity);
        assertFalse(host.top().isFinishing());

        // The download still ends in an install intent, and the screen then shows the install
        // button and the finished text of the progress view.
        host.click("立即更新");
        assertTrue(host.runUntil(() -> installIntent() != null, 10000));
        host.run(100);
        assertTrue(host.texts().contains("立即安装"));
        assertTrue(host.texts().contains("下载完成，正在安装...")); // DownloadProgressView over the screen
    }
}
