package com.galnerel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The launcher activity: a WebView showing the web frontend, which reaches Java through the
 * JavaScript interface "installer".
 */
public class MainActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AndroidInstaller(this), "installer");
        webView.loadUrl(getString(R.string.frontend_url));
        setContentView(webView);
    }
}
