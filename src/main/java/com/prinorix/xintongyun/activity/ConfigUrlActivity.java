/*
 * Lets a tester enter a server URL or a zip URL and returns it to the caller, with the saved
 * server URL filled in. Both buttons finish with RESULT_OK, so the caller tells them apart by
 * which extra key is present.
 */
package com.prinorix.xintongyun.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.prinorix.xintongyun.R;

/**
 * Test configuration: a test server URL for the main page (kept in SP "test_server_url" for later
 * starts; an empty one clears it) or a test page zip. The choice goes back as result extra
 * "test_server_url" or "testZipUrl".
 */
public class ConfigUrlActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_config_url;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.title)).setText("测试配置");
        // Leaving here sets no result, so the caller gets RESULT_CANCELED.
        findViewById(R.id.back).setOnClickListener(v -> finish());
        EditText serverUrl = findViewById(R.id.et_server_url);
        EditText zipUrl = findViewById(R.id.et_zip_url);
        serverUrl.setText(SPStaticUtils.getString("test_server_url"));
        findViewById(R.id.btn_server_url).setOnClickListener(v -> {
            String url = serverUrl.getText().toString().trim();
            // Saved before returning so that later starts see it; the zip URL is never stored.
            SPStaticUtils.put("test_server_url", url);
            back("test_server_url", url);
        });
        findViewById(R.id.btn_zip_url).setOnClickListener(v -> back("testZipUrl", zipUrl.getText().toString().trim()));
    }

    private void back(String key, String url) {
        setResult(RESULT_OK, new Intent().putExtra(key, url));
        finish();
    }
}
