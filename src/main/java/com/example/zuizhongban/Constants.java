/*
 * Holds app-wide constants and rewrites server URLs at run time.
 */
package com.example.zuizhongban;

public class Constants {
    // 微信开放平台 AppID
    public static String APP_ID = "wx_zuizhongban";

    /**
     * 服务器地址: 设了系统属性 zuizhongban.server (一台主机, 如 127.0.0.1) 就把地址里的服务器换成它, 端口不变;
     * 没设就原样返回.
     */
    public static String host(String url) {
        String server = System.getProperty("zuizhongban.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        // When the property is non-empty, each known server host inside the URL becomes the given
        // host, while port and path stay as they were; a null URL is returned unchanged.
        return url.replace("203.0.113.10", server).replace("203.0.113.20", server).replace("update.example", server);
    }
}
