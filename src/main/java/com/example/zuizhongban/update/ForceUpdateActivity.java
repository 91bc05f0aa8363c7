/*
 * Blocking update screen: start packs version name, update log and download URL into the intent,
 * onCreate shows them and disables back, and the button drives update. update first requires
 * install-from-unknown-sources permission on Android O and later, installs an already downloaded
 * file directly, and otherwise downloads through ApkDownloadManager, mirroring progress in
 * DownloadProgressView and the page's own bar. The downloading flag blocks repeat taps while a
 * download runs, and apkFile remembers the finished file so a later tap installs instead of
 * downloading again. After an error the next tap downloads afresh.
 */
package com.example.zuizhongban.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.BuildConfig;
import com.example.zuizhongban.R;

import java.io.File;

/**
 * 强制更新页面: 只能下载安装新版本, 不能关闭
 */
public class ForceUpdateActivity extends AppCompatActivity {

    private static final String TAG = "ForceUpdate";
    private static final String EXTRA_VERSION_NAME = "version_name";
    private static final String EXTRA_UPDATE_LOG = "update_log";
    private static final String EXTRA_DOWNLOAD_URL = "download_url";

    private TextView btnUpdate;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private String versionName;
    private String downloadUrl;
    /**
     * Guards update against a second download; cleared by both onComplete and onError.
     */
    private boolean downloading = false;
    /**
     * Set only in onComplete; when non-null and still on disk, the next tap skips downloading.
     */
    private File apkFile;

    /**
     * Each extra read in onCreate comes from here, so callers must pass all three values.
     */
    public static void start(Activity activity, String versionName, String updateLog, String downloadUrl) {
        Intent intent = new Intent(activity, ForceUpdateActivity.class);
        intent.putExtra(EXTRA_VERSION_NAME, versionName);
        intent.putExtra(EXTRA_UPDATE_LOG, updateLog);
        intent.putExtra(EXTRA_DOWNLOAD_URL, downloadUrl);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        versionName = getIntent().getStringExtra(EXTRA_VERSION_NAME);
        downloadUrl = getIntent().getStringExtra(EXTRA_DOWNLOAD_URL);

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvVersionInfo = findViewById(R.id.tvVersionInfo);
        TextView tvUpdateLog = findViewById(R.id.tvUpdateLog);
        btnUpdate = findViewById(R.id.btnUpdate);
        progressBar = findViewById(R.id.progressBar);
        tvProgress = findViewById(R.id.tvProgress);

        tvTitle.setText("重要更新");
        // Shows the offered version beside the installed BuildConfig version, e.g. "v2.1 可用 (当前:
        // v2.0)".
        tvVersionInfo.setText("v" + versionName + " 可用 (当前: v" + BuildConfig.VERSION_NAME + ")");
        tvUpdateLog.setText(getIntent().getStringExtra(EXTRA_UPDATE_LOG));
        btnUpdate.setText("立即更新");
        btnUpdate.setOnClickListener(v -> update());

        // 强制更新: 返回键不能关闭页面
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // The callback is enabled and never disabled, so back only shows a toast; it is tied
            // to this activity's lifecycle.
            @Override
            public void handleOnBackPressed() {
                Toast.makeText(ForceUpdateActivity.this, "请更新到最新版本后继续使用", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each tap runs the first branch that applies: ignore while downloading, send to the
     * unknown-sources setting if installs are not allowed, install an existing file, else start a
     * download.
     */
    private void update() {
        if (downloading) {
            return;
        }
        // canRequestPackageInstalls exists from API 26 on, so earlier versions skip this check;
        // after granting, the user must tap again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(this, "请允许安装未知来源应用", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + getPackageName())));
            return;
        }
        // 已下载完成的安装包直接安装
        if (apkFile != null && apkFile.exists()) {
            ApkDownloadManager.INSTANCE.installApk(this, apkFile);
            return;
        }

        // Flag and disabled button are set before the download starts, so quick repeat taps cannot
        // start a second one.
        downloading = true;
        btnUpdate.setEnabled(false);
        btnUpdate.setText("正在下载...");
        DownloadProgressView.INSTANCE.show(this);
        Log.d(TAG, "开始下载强制更新: " + downloadUrl);
        ApkDownloadManager.INSTANCE.downloadApkWithCallback(this, downloadUrl, versionName, false,
                new ApkDownloadManager.DownloadCallback() {
                    @Override
                    public void onProgress(int progress) {
                        DownloadProgressView.INSTANCE.updateProgress(progress, "下载中");
                        // Progress is mirrored on the page's bar and percent label, e.g. 42 shows
                        // "42%".
                        progressBar.setProgress(progress);
                        tvProgress.setText(progress + "%");
                    }

                    @Override
                    public void onComplete(File file) {
                        // 下载完成后 ApkDownloadManager 会自动调起安装
                        apkFile = file;
                        // The button is re-enabled and relabelled install, so a later tap takes
                        // the apkFile branch and installs again.
                        downloading = false;
                        DownloadProgressView.INSTANCE.showComplete();
                        progressBar.setProgress(100);
                        tvProgress.setText("100%");
                        btnUpdate.setEnabled(true);
                        btnUpdate.setText("立即安装");
                    }

                    @Override
                    public void onError(String message) {
                        Log.e(TAG, "强制更新下载失败: " + message);
                        // apkFile stays unset here, so the next tap starts a new download.
                        downloading = false;
                        DownloadProgressView.INSTANCE.showError(message);
                        btnUpdate.setEnabled(true);
                        btnUpdate.setText("重新下载");
                    }
                });
    }
}
