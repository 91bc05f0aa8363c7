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
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final AppHost host = new AppHost();

    /** the user taps a frame, picks one image in PictureSelector, which hands it to the app's listener and closes */
    private void pick(Activity upload, int frame, String name, int size) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        Files.write(file.toPath(), new byte[size]);
        Uri uri = FileProvider.getUriForFile(host.app, "com.example.zuizhongban.fileprovider", file);
        // its bytes come through the host: JDK 17 here cannot close a real ParcelFileDescriptor
        shadowOf(host.app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        host.run(700); // the picker takes taps 600 ms apart (the host's clock starts near 0)
        upload.findViewById(frame).performClick();
        host.run(100);
        System.out.println("TOP " + host.top());
        LocalMedia media = new LocalMedia();
        media.setPath(uri.toString()); // content:// as PictureSelector gives on Android 10+
        media.setMimeType("image/png");
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(media);
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
        if (host.top() != upload) {
            host.top().finish();
        }
        host.run(100);
    }

    @Test
    public void uploadsBothPickedImages() throws Exception {
        AppHost.server();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // nothing in the app sets the token holder; the test sets it
        MyApplication.mUserBean = new Gson().fromJson("{\"access_token\":\"t-1\"}", UserBean.class);
        Activity upload = host.start(new Intent(host.app, UploadActivity.class));
        host.click("上传");
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());

        pick(upload, R.id.fl1, "mri.png", 300);
        pick(upload, R.id.fl2, "pet.png", 500);
        host.click("上传");
        System.out.println("AFTER " + ShadowToast.getTextOfLatestToast() + host.texts() + host.dialogs() + host.top());
        host.run(3000);
        System.out.println("AFTER2 " + ShadowToast.getTextOfLatestToast() + host.texts() + host.dialogs() + host.top());
        assertTrue(host.runUntil(upload::isDestroyed, 10000));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertNull(MyApplication.mUserBean);
        assertEquals(500, new File(host.app.getCacheDir(), "pet.png").length());
    }
}
