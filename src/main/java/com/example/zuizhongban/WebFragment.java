/*
 * Fragment that inflates a WebView layout and loads the tutorial page with JavaScript on, passing
 * the URL through Constants.host so its server can be redirected by system property.
 */
package com.example.zuizhongban;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 教程页（网页）
 */
public class WebFragment extends Fragment {
    private static final String URL = "http://203.0.113.10/ChangeVoiceTutorial.html";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with attachToRoot false lets the fragment manager attach the view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_web, container, false);
        WebView web = view.findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        // 页面内的链接仍在本页打开
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(Constants.host(URL));
        return view;
    }
}
