/*
 * Shows one web page in a WebView with JavaScript and DOM storage on, and puts the page's own
 * title in the title bar. Links with other schemes go to whatever app handles them. The hardware
 * Back key steps back through the page history before it closes the screen.
 */
package com.prinorix.xintongyun;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.prinorix.xintongyun.activity.BaseActivity;

/**
 * A plain web page (JS agentWeb): the URL of extra "url", its title above it, Back through its
 * history.
 */
public class WebActivity extends BaseActivity {
    WebView webView;
    TextView title;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.webView);
        title = findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The WebView loads http, https and file itself when this returns false; a tel: or
                // mailto: link goes to ACTION_VIEW instead.
                if (url.startsWith("http") || url.startsWith("file")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String text) {
                title.setText(text);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key so the screen stays open; once the history is empty, the
        // key falls through to the default close.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
