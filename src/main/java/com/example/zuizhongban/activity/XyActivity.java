/*
 * Shows the privacy policy in a WebView with JavaScript enabled, loading a fixed page whose server
 * can be swapped through Constants.host.
 */
package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.Constants;
import com.example.zuizhongban.R;

/**
 * 隐私政策页面
 */
public class XyActivity extends AppCompatActivity {

    private static final String PRIVACY_URL = "http://203.0.113.10/ChangeVoicePrivacy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xy);

        // The layout must contain a WebView with id web for the following setup calls to work.
        WebView web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        // 页面内的链接留在本页打开
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(Constants.host(PRIVACY_URL));
    }
}
