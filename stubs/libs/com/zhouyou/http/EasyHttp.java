// Stand-in for RxEasyHttp: the entry point (global base URL, shared OkHttp client); not the library's code.
package com.zhouyou.http;

import android.app.Application;

import com.zhouyou.http.request.GetRequest;
import com.zhouyou.http.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class EasyHttp {
    private static final long DEFAULT_TIMEOUT_MS = 60_000;
    private static volatile EasyHttp instance;
    private static Application context;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();
    private String baseUrl;
    private String logTag = "EasyHttp";
    private boolean debug;

    private EasyHttp() {
    }

    public static void init(Application app) {
        context = app;
    }

    public static EasyHttp getInstance() {
        if (instance == null) {
            synchronized (EasyHttp.class) {
                if (instance == null) {
                    instance = new EasyHttp();
                }
            }
        }
        return instance;
    }

    public EasyHttp setBaseUrl(String url) {
        baseUrl = url;
        return this;
    }

    /**
     * In this stub debug only stores the tag and flag, unlike RxEasyHttp, which also adds a
     * body-level logging interceptor to the client when isPrintException is true.
     */
    public EasyHttp debug(String tag, boolean isPrintException) {
        logTag = tag;
        debug = isPrintException;
        return this;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getLogTag() {
        return logTag;
    }
}
