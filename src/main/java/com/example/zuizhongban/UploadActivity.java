/*
 * Lets the user pick two images, one per tap target, previews each, and on submit copies both into
 * the app cache and posts them as the file parameters "mri" and "pet" with the stored bearer
 * token. path1 and path2 are the shared state: each picker callback fills one, and the submit
 * handler stops with a toast until both are set. If the first request reports an error, the same
 * files are sent once more, and only an error from that second attempt shows a network-error
 * toast. A response whose parsed message is non-null clears MyApplication.mUserBean and closes the
 * screen. getFileFromUri and getFileName turn each picked path into a cache File named after the
 * provider's display name.
 */
package com.example.zuizhongban;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.zuizhongban.util.GlideEngine;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.body.ProgressResponseCallBack;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.raphets.roundimageview.RoundImageView;

public class UploadActivity extends AppCompatActivity {
    private Disposable mDisposable;
    private FrameLayout fl1,fl2;
    private RoundImageView iv1,iv2;
    private ImageView tv_y1,tv_y2;
    /**
     * Picker paths for the first and second slot; each stays null until an image is chosen there,
     * and both must be non-null before submit proceeds.
     */
    private String path1,path2;
    private TextView tv1;
    private UserBean.UserDataBean user;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        ImmersionBar.with(this).init();
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        tv1 = findViewById(R.id.tv1);
        fl1 = findViewById(R.id.fl1);
        fl2 = findViewById(R.id.fl2);
        tv_y1 = findViewById(R.id.tv_y1);
        tv_y2 = findViewById(R.id.tv_y2);
        fl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureSelector.create(UploadActivity.this)
                        .openGallery(SelectMimeType.ofImage())
                        .setMaxSelectNum(1) // 设置最大可选择1张图片
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                // The gallery is limited to one image, so only index 0 is read; a
                                // null or empty result leaves the slot and its earlier choice
                                // unchanged.
                                if (result==null||result.size()==0){
                                    return;
                                }
                                path1 = result.get(0).getPath();

                                Glide.with(UploadActivity.this).load(path1).into(iv1);
                                // Hides this slot's placeholder icon once the Glide preview is
                                // loaded into the round image.
                                tv_y1.setVisibility(View.GONE);
                            }

                            @Override
                            public void onCancel() {
                                // 用户取消选择时的回调
                            }
                        });
            }
        });
        // Same flow as the first slot, but fills path2, iv2 and tv_y2.
        fl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureSelector.create(UploadActivity.this)
                        .openGallery(SelectMimeType.ofImage())
                        .setMaxSelectNum(1) // 设置最大可选择1张图片
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                if (result==null||result.size()==0){
                                    return;
                                }
                                path2 = result.get(0).getPath();

                                Glide.with(UploadActivity.this).load(path2).into(iv2);
                                tv_y2.setVisibility(View.GONE);
                            }

                            @Override
                            public void onCancel() {
                                // 用户取消选择时的回调
                            }
                        });
            }
        });
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both slots are required; with either one missing, the button only shows a toast
                // and sends nothing.
                if (path1==null||path2==null){
                    Toast.makeText(UploadActivity.this, "请先选择图片", Toast.LENGTH_SHORT).show();
                }else {
                    View dialogView = LayoutInflater.from(UploadActivity.this).inflate(R.layout.dialog_load, null);
                    Dialog tougaoDialog = new Dialog(UploadActivity.this, R.style.ActionSheetDialogStyle);
                    Window tougaoDialogWindow = tougaoDialog.getWindow();
                    tougaoDialogWindow.setContentView(dialogView);
                    tougaoDialogWindow.setGravity(Gravity.CENTER);
                    tougaoDialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Outside taps do not close the loading dialog; each outcome handler below
                    // dismisses it before reporting.
                    tougaoDialog.setCanceledOnTouchOutside(false);
                    tougaoDialog.show();



                    // 将 URI 转换为 File
                    File file1 = null;
                    File file2 = null;
                    try {
                        // Both picked paths are parsed as URIs and copied to the cache before any
                        // request; an IOException from either one closes the dialog and returns,
                        // so nothing is sent.
                        file1 = getFileFromUri(UploadActivity.this, Uri.parse(path1));
                        file2 = getFileFromUri(UploadActivity.this, Uri.parse(path2));
                    } catch (IOException e) {
                        tougaoDialog.dismiss();
                        Toast.makeText(UploadActivity.this, "文件读取失败", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Effectively final copies, so the retry inside onError can send the same
                    // cached files.
                    File finalFile1 = file1;
                    File finalFile2 = file2;
                    // Sends file1 as "mri" and file2 as "pet"; the progress callbacks only log
                    // whether each upload is done.
                    EasyHttp.post("/api/generate")
                            .params("mri", file1, new ProgressResponseCallBack() {
                                @Override
                                public void onResponseProgress(long bytesWritten, long contentLength, boolean done) {
                                    Log.e("http","file1:"+done);
                                }
                            })
                            .params("pet", file2, new ProgressResponseCallBack() {
                                @Override
                                public void onResponseProgress(long bytesWritten, long contentLength, boolean done) {
                                    Log.e("http","file2:"+done);
                                }
                            })
                            .headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                            .timeStamp(true)
                            .execute(new SimpleCallBack<String>() {
                                @Override
                                public void onError(ApiException e) {
                                    // On the first error the identical request is posted once
                                    // more, so each tap makes at most two attempts, and only the
                                    // second attempt's error reaches the user.
                                    EasyHttp.post("/api/generate")
                                            .params("mri", finalFile1, new ProgressResponseCallBack() {
                                                @Override
                                                public void onResponseProgress(long bytesWritten, long contentLength, boolean done) {
                                                    Log.e("http","file1:"+done);

                                                }
                                            })
                                            .params("pet", finalFile2, new ProgressResponseCallBack() {
                                                @Override
                                                public void onResponseProgress(long bytesWritten, long contentLength, boolean done) {
                                                    Log.e("http","file2:"+done);

                                                }
                                            }).headers("Authorization", "Bearer " + MyApplication.mUserBean.getAccess_token())
                                            .timeStamp(true)
                                            .execute(new SimpleCallBack<String>() {
                                                @Override
                                                public void onError(ApiException e) {
                                                    Toast.makeText(UploadActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                                                    tougaoDialog.dismiss();
                                                }

                                                @Override
                                                public void onSuccess(String s) {
                                                    try {
                                                        tougaoDialog.dismiss();
                                                        UploadBean uploadBean = new Gson().fromJson(s, UploadBean.class);
                                                        // Success requires a non-null message; when it is
                                                        // null, the dialog is already dismissed but the
                                                        // screen stays open and no toast appears.
                                                        if (uploadBean.getMessage()!=null){
                                                            MyApplication.mUserBean = null;
                                                            Toast.makeText(UploadActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }
                                                    }catch (Exception exception){
                                                        exception.printStackTrace();
                                                        Toast.makeText(UploadActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                }

                                @Override
                                public void onSuccess(String s) {
                                    // Same handling as the retry's success path: dismiss, parse,
                                    // and on a non-null message clear the user bean, show a toast
                                    // and finish.
                                    try {
                                        tougaoDialog.dismiss();
                                        UploadBean uploadBean = new Gson().fromJson(s, UploadBean.class);
                                        if (uploadBean.getMessage()!=null){
                                            MyApplication.mUserBean = null;
                                            Toast.makeText(UploadActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Toast.makeText(UploadActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Copies the URI's content into a cache file named after its display name, reading 1024 bytes
     * at a time; an existing cache file with the same name is overwritten. Both streams are opened
     * in try-with-resources, so they close even when the copy throws.
     */
    private File getFileFromUri(Context context, Uri uri) throws IOException {
        File file = null;
        ContentResolver contentResolver = context.getContentResolver();
        String fileName = getFileName(contentResolver, uri);
        // 只取文件名部分，防止路径穿越到缓存目录之外
        file = new File(context.getCacheDir(), new File(fileName).getName());

        try (InputStream inputStream = contentResolver.openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {
            if (inputStream == null) {
                // A null stream becomes a FileNotFoundException, a subclass of IOException, so the
                // submit handler's catch covers it.
                throw new FileNotFoundException("Unable to open input stream from URI");
            }
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and only the bytes actually read are written, so a
            // short final chunk copies no leftover buffer data.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        }
        return file;
    }

    /**
     * Prefers the DISPLAY_NAME column from the first row of the provider's answer; it falls back
     * to the URI's last path segment when there is no cursor, no row, no such column or a null
     * value.
     */
    private String getFileName(ContentResolver contentResolver, Uri uri) {
        String result = null;
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (index >= 0) {
                result = cursor.getString(index);
            }
            cursor.close();
        }
        return result != null ? result : uri.getLastPathSegment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 将Bitmap转换为Base64字符串的方法
    public String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
