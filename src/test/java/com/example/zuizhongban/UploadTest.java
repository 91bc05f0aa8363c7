package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final AppHost host = new AppHost();

    /** the user taps a frame, picks one image in PictureSelector, which hands it to the app's listener and closes */
    private void pick(Activity upload, int frame, String name, int size) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        byte[] bytes = new byte[size];
        Files.write(file.toPath(), bytes);
        Uri uri = FileProvider.getUriForFile(host.app, "com.example.zuizhongban.fileprovider", file);
        // its bytes come through the host (JDK 17 here cannot close a real ParcelFileDescriptor), anew at each open
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        host.run(700); // the picker takes taps 600 ms apart (the host's clock starts near 0)
        upload.findViewById(frame).performClick();
        host.run(100);
        LocalMedia media = new LocalMedia();
        media.setPath(uri.toString()); // content:// as PictureSelector gives on Android 10+
        media.setMimeType("image/png");
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(media);
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
        assertTrue(host.top() instanceof PictureSelectorSupporterActivity);
        host.top().finish();
        host.run(100);
    }

    @Test
    public void uploadsBothPickedImages() throws Exception {
        AppHost.server();
        Activity upload = host.start(new Intent(host.app, UploadActivity.class));
        host.click("上传");
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());

        pick(upload, R.id.fl1, "mri.png", 300);
        pick(upload, R.id.fl2, "pet.png", 500);
        // nothing in the app sets the token holder (MyApplication.mUserBean); the test sets it
        MyApplication.mUserBean = new Gson().fromJson("{\"access_token\":\"\"}", UserBean.class);
        host.click("上传"); // refused without a token, tried once more, then an error shown
        assertTrue(host.runUntil(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.top() == upload && host.dialogs().isEmpty());

        MyApplication.mUserBean = new Gson().fromJson("{\"access_token\":\"t-1\"}", UserBean.class);
        host.click("上传");
        assertTrue(host.runUntil(upload::isDestroyed, 10000));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertNull(MyApplication.mUserBean);
        assertEquals(500, new File(host.app.getCacheDir(), "pet.png").length());
    }
}
