// Stand-in for RxEasyHttp: request with a body, form fields or multipart with files; not the library's code.
package com.zhouyou.http.request;

import com.zhouyou.http.body.ProgressResponseCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public abstract class BaseBodyRequest<R extends BaseBodyRequest<R>> extends BaseRequest<R> {
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
    private final List<FilePart> files = new ArrayList<>();

    public BaseBodyRequest(String url) {
        super(url);
    }

    public R params(String key, File file, ProgressResponseCallBack callBack) {
        files.add(new FilePart(key, file, callBack));
        return self();
    }

    @Override
    protected Request.Builder buildRequest(HttpUrl httpUrl) {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                form.add(p.getKey(), p.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : params.entrySet()) {
                multipart.addFormDataPart(p.getKey(), p.getValue());
            }
            for (FilePart part : files) {
                // In this stub every file part is sent as application/octet-stream, unlike
                // RxEasyHttp, which guesses the part's type from the file name.
                RequestBody fileBody = RequestBody.create(part.file, OCTET_STREAM);
                if (part.callBack != null) {
                    fileBody = withProgress(fileBody, part.callBack);
                }
                multipart.addFormDataPart(part.key, part.file.getName(), fileBody);
            }
            body = multipart.build();
        }
        return new Request.Builder().url(httpUrl).post(body);
    }

    private static RequestBody withProgress(RequestBody body, ProgressResponseCallBack callBack) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        callBack.onResponseProgress(written, total, written == total);
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }

    private static final class FilePart {
        final String key;
        final File file;
        final ProgressResponseCallBack callBack;

        FilePart(String key, File file, ProgressResponseCallBack callBack) {
            this.key = key;
            this.file = file;
            this.callBack = callBack;
        }
    }
}
