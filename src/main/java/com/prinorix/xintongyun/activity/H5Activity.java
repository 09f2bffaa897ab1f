/*
 * Opens the address in H5_URL in a bare WebView, with a back button that closes the screen.
 */
package com.prinorix.xintongyun.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;

/**
 * Shows a page (the agreements among the assets, or any address) given as the extra H5_URL.
 */
public class H5Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5);
        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(XtyConfig.H5_URL));
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }
}
