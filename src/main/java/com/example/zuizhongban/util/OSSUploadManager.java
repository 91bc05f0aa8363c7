/*
 * Uploads an audio file with an HTTP PUT of its raw bytes to the object store under a new unique
 * name, and reports that same URL as the file's address. A lazily created singleton owns one
 * OkHttp client with 30-second timeouts and a main-thread Handler; every callback, including
 * progress from the body writer, is posted through that Handler. The body streams the file in 8 KB
 * chunks and reports each whole-percent change. A missing file, a network failure or a non-2xx
 * status ends in onFailure.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.zuizhongban.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * 录音文件上传到对象存储（OSS），返回公网访问URL
 */
public class OSSUploadManager {
    private static final String TAG = "🌐OSS";
    // 对象存储地址，文件以 PUT 上传到 OSS_URL + 对象名，同一URL可 GET 回文件
    private static final String OSS_URL = "http://203.0.113.10:3001/oss/";

    private static OSSUploadManager instance;
    private OkHttpClient client;
    private Handler mainHandler;

    /**
     * 上传回调，都在主线程执行
     */
    public interface UploadCallback {
        void onSuccess(String uploadedUrl);
        void onFailure(String errorMessage);
        void onProgress(int progress);
    }

    private OSSUploadManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * synchronized so concurrent first calls share one instance and one client.
     */
    public static synchronized OSSUploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new OSSUploadManager();
        }
        return instance;
    }

    /**
     * 上传音频文件
     * @param file 音频文件
     * @param audioType "original" 原始录音 / "processed" 变声后音频
     * @param callback 上传回调
     */
    public void uploadAudioFile(File file, String audioType, UploadCallback callback) {
        // Failure is posted rather than called directly, so this callback also runs on the main
        // thread.
        if (file == null || !file.exists()) {
            mainHandler.post(() -> callback.onFailure("文件不存在"));
            return;
        }

        // 对象名唯一，避免覆盖之前上传的文件
        String objectName = audioType + "_" + UUID.randomUUID() + "_" + file.getName();
        // The host rewrite applies to the full URL, and that rewritten URL is what onSuccess hands
        // back.
        String url = Constants.host(OSS_URL + objectName);
        Log.i(TAG, "⬆️ 上传到OSS: " + url);

        Request request = new Request.Builder()
                .url(url)
                .put(new ProgressFileBody(file, callback))
                .build();

        // enqueue runs the call on OkHttp's background threads, so these methods are not on the
        // main thread themselves.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "❌ OSS上传失败: " + e.getMessage());
                mainHandler.post(() -> callback.onFailure("网络错误: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                // The body is never read, so the response is closed right after taking the code,
                // releasing the connection.
                response.close();
                // Any 2xx counts as success, e.g. 200 or 201; a 403 or 500 reaches onFailure with
                // its code.
                if (code >= 200 && code < 300) {
                    mainHandler.post(() -> callback.onSuccess(url));
                } else {
                    Log.e(TAG, "❌ OSS上传失败，状态码: " + code);
                    mainHandler.post(() -> callback.onFailure("HTTP错误: " + code));
                }
            }
        });
    }

    /**
     * 分块写出文件内容并报告上传进度
     */
    private class ProgressFileBody extends RequestBody {
        private final File file;
        private final UploadCallback callback;

        ProgressFileBody(File file, UploadCallback callback) {
            this.file = file;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/octet-stream");
        }

        @Override
        public long contentLength() {
            // Giving the file size lets OkHttp send a fixed Content-Length instead of chunked
            // encoding.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length();
            long written = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            // try-with-resources closes the file even if writing to the sink throws.
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    written += read;
                    // A total of zero would divide by zero, so it counts as 100. E.g. 20000 bytes:
                    // after 8192 bytes the value is 40, after 16384 it is 81, after the last 3616
                    // it is 100; long arithmetic keeps large files from overflowing.
                    int percent = total > 0 ? (int) (written * 100 / total) : 100;
                    // Posting only on change caps one upload at 101 progress calls (0 to 100)
                    // rather than one per chunk.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(() -> callback.onProgress(percent));
                    }
                }
            }
        }
    }
}
