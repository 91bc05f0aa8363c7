// Stand-in for RxEasyHttp: common request builder; sends the call over OkHttp and reports to a CallBack
// on the main thread; not the library's code.
package com.zhouyou.http.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.CallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseRequest<R extends BaseRequest<R>> {
    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String baseUrl;
    private long readTimeOut;
    private long writeTimeOut;
    private long connectTimeout;

    public BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    protected R self() {
        return (R) this;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return self();
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return self();
    }

    // Only read by user-registered dynamic interceptors; the app registers none.
    public R timeStamp(boolean timeStamp) {
        return self();
    }

    public R accessToken(boolean accessToken) {
        return self();
    }

    public R baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return self();
    }

    public R readTimeOut(long ms) {
        readTimeOut = ms;
        return self();
    }

    public R writeTimeOut(long ms) {
        writeTimeOut = ms;
        return self();
    }

    public R connectTimeout(long ms) {
        connectTimeout = ms;
        return self();
    }

    protected abstract Request.Builder buildRequest(HttpUrl httpUrl);

    @SuppressWarnings("unchecked")
    public <T> Disposable execute(CallBack<T> callBack) {
        Handler main = new Handler(Looper.getMainLooper());
        CallDisposable disposable = new CallDisposable();
        deliver(main, disposable, callBack::onStart);
        EasyHttp http = EasyHttp.getInstance();
        Request request;
        try {
            Request.Builder builder = buildRequest(resolveUrl(http.getBaseUrl()));
            for (Map.Entry<String, String> h : headers.entrySet()) {
                builder.header(h.getKey(), h.getValue());
            }
            request = builder.build();
        } catch (RuntimeException e) {
            deliverError(main, disposable, callBack, new ApiException(1000, e.getMessage(), e));
            return disposable;
        }
        OkHttpClient.Builder clientBuilder = http.getOkHttpClient().newBuilder();
        if (readTimeOut > 0) {
            clientBuilder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        }
        if (writeTimeOut > 0) {
            clientBuilder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        }
        if (connectTimeout > 0) {
            clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        if (http.isDebug()) {
            Log.d(http.getLogTag(), "--> " + request.method() + " " + request.url());
        }
        Call call = clientBuilder.build().newCall(request);
        disposable.call = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(main, disposable, callBack, toApiException(e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                if (http.isDebug()) {
                    Log.d(http.getLogTag(), "<-- " + response.code() + " " + request.url());
                }
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        deliverError(main, disposable, callBack, new ApiException(response.code(),
                                ("HTTP " + response.code() + " " + response.message()).trim(), null));
                        return;
                    }
                    String text = body == null ? "" : body.string();
                    deliver(main, disposable, () -> {
                        callBack.onSuccess((T) text);
                        callBack.onCompleted();
                    });
                } catch (IOException e) {
                    deliverError(main, disposable, callBack, toApiException(e));
                }
            }
        });
        return disposable;
    }

    private HttpUrl resolveUrl(String globalBaseUrl) {
        String full = url;
        if (HttpUrl.parse(url) == null) {
            String base = baseUrl != null ? baseUrl : globalBaseUrl;
            HttpUrl baseHttpUrl = base == null ? null : HttpUrl.parse(base);
            HttpUrl resolved = baseHttpUrl == null ? null : baseHttpUrl.resolve(url);
            if (resolved == null) {
                throw new IllegalArgumentException("无效的请求地址: " + url);
            }
            full = resolved.toString();
        }
        return HttpUrl.get(full);
    }

    private static ApiException toApiException(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return new ApiException(1005, "连接超时", e);
        } else if (e instanceof ConnectException) {
            return new ApiException(1002, "连接失败", e);
        } else if (e instanceof UnknownHostException) {
            return new ApiException(1009, "无法解析该域名", e);
        }
        return new ApiException(1000, e.getMessage(), e);
    }

    private static void deliverError(Handler main, CallDisposable d, CallBack<?> callBack, ApiException e) {
        deliver(main, d, () -> {
            callBack.onError(e);
            callBack.onCompleted();
        });
    }

    private static void deliver(Handler main, CallDisposable d, Runnable r) {
        main.post(() -> {
            if (!d.isDisposed()) {
                r.run();
            }
        });
    }

    private static final class CallDisposable implements Disposable {
        volatile Call call;
        private volatile boolean disposed;

        @Override
        public void dispose() {
            disposed = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }
}
