/*
 * Handles a tap on a push notification. It reads the message payload from the launching intent and
 * then does one of three things: forwards to MainActivity with a page name, opens a link in the
 * embedded WebView, or renders HTML text in it. onCreate inflates the layout, configures the
 * WebView and wires the back button before handleOpenClick runs, so every load path finds a ready
 * WebView. Payloads come either as a JSON string in the intent data or the JMessageExtra extra, or
 * under the cn.jpush.android.EXTRA key, and each form has its own parsing branch. All http and
 * https loading goes through loadForwardUrl.
 */
package com.prinorix.xintongyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.LogUtils;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.util.XStringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 作用描述:接收消息Activity
 */
public class OpenClickActivity extends Activity {
    private static final String TAG = "PushOpenClickActivity";
    /**
     * JSON keys read from the intent-data or JMessageExtra payload in the second branch of
     * handleOpenClick.
     */
    private static final String KEY_EXTRAS = "n_extras";
    private static final String KEY_MSGID = "msg_id";
    private static final String KEY_WHICH_PUSH_SDK = "rom_type";
    private static final String KEY_TITLE = "n_title";
    private static final String KEY_CONTENT = "n_content";
    private TextView mTextView;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTextView = new TextView(this);
        setContentView(R.layout.activity_jpush_message);

        mWebView = findViewById(R.id.webView);
        initWebView();

        // Back launches MainActivity and then finishes, so this screen does not stay in the back
        // stack.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(OpenClickActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Runs last because every branch of handleOpenClick may load into mWebView or finish the
        // activity.
        handleOpenClick();
    }

    private void initWebView() {
        WebSettings webSetting = mWebView.getSettings();
        // Opens the page at 25 percent scale; with the wide viewport and built-in zoom enabled
        // below, the user can zoom in from there.
        mWebView.setInitialScale(25);
        webSetting.setBlockNetworkImage(false);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // File and content URLs may be loaded directly, but the two settings after these stop
        // scripts in file URL pages from reaching other files or origins.
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 允许混合内容
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }


    /**
     * Picks the payload source in order: the intent data URI text, then the JMessageExtra string
     * extra; if both give null and extras exist, the cn.jpush.android.EXTRA path handles it and
     * returns.
     */
    private void handleOpenClick() {
        LogUtils.d(TAG, "用户点击打开了通知");
        String extra = null;
        if (getIntent().getData() != null) {
            extra = getIntent().getData().toString();
        }
        if (TextUtils.isEmpty(extra) && getIntent().getExtras() != null) {
            extra = getIntent().getExtras().getString("JMessageExtra");
        }
        //todo 原始获取参数方式（从在线推送获取参数）
        if (getIntent().getExtras() != null && extra == null) {
            // Reached only when both earlier sources gave null; an empty string from either skips
            // this branch and ends at the isEmpty check below.
            LogUtils.d("OpenClickActivity", "在线推送处理");
            Bundle bundle = getIntent().getExtras();
            LogUtils.d("OpenClickActivity", "extras内容: " + bundle.toString());
            String rawMsg = bundle.getString("cn.jpush.android.EXTRA");
            LogUtils.d("OpenClickActivity", "shortMsg原始内容: " + rawMsg);
            try {
                JSONObject json = new JSONObject(rawMsg);
                // optString with a null fallback yields null when forwardUrl is missing, and that
                // null picks among the three outcomes below.
                String forwardUrl = json.optString("forwardUrl", null);
                LogUtils.d("OpenClickActivity", "从JSON获取forwardUrl: " + forwardUrl);
                // Example: a forwardUrl containing push.example with an openPage query gives
                // MainActivity whatever XStringUtil.getParam reads for openPage, as the
                // pushUrlValue extra, and closes this screen; any other non-null URL goes to the
                // WebView.
                if (forwardUrl != null && forwardUrl.contains("push.example")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("pushUrlValue", XStringUtil.Companion.getParam(forwardUrl, "openPage"));
                    startActivity(intent);
                    finish();
                    return;
                }
                if (forwardUrl != null) {
                    LogUtils.d("OpenClickActivity", "加载forwardUrl到WebView");
                    loadForwardUrl(forwardUrl);
                    return;
                }
                // getString throws JSONException when shortMsg is absent, which sends control into
                // the catch block.
                rawMsg = json.getString("shortMsg");
                LogUtils.d("OpenClickActivity", "没有forwardUrl, 加载shortMsg: " + rawMsg);
                mWebView.loadData(rawMsg, "text/html", "utf-8");
            } catch (Exception e) {
                LogUtils.w(TAG, "parse notification error", e);
                // The retry reads forwardUrl with getString, which throws when the key is missing,
                // so a payload with neither forwardUrl nor shortMsg reaches the inner catch and
                // the raw payload text itself is rendered as HTML.
                try {
                    JSONObject json = new JSONObject(rawMsg);
                    String forwardUrl = json.getString("forwardUrl");
                    LogUtils.d("OpenClickActivity", "第二次解析forwardUrl: " + forwardUrl);
                    LogUtils.d("OpenClickActivity", "检查是否包含xtyHost(push.example): " + forwardUrl.contains("push.example"));
                    if (forwardUrl.contains("push.example")) {
                        LogUtils.d("OpenClickActivity", "包含xtyHost, 跳转到MainActivity");
                        String h5PageName = XStringUtil.Companion.getParam(forwardUrl, "openPage");
                        LogUtils.d("OpenClickActivity", "解析的h5PageName: " + h5PageName);
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("pushUrlValue", h5PageName);
                        LogUtils.d("OpenClickActivity", "启动MainActivity, 携带参数: pushUrlValue=" + h5PageName);
                        startActivity(intent);
                        finish();
                    } else {
                        LogUtils.d("OpenClickActivity", "不包含xtyHost, 直接加载forwardUrl");
                        loadForwardUrl(forwardUrl);
                    }
                } catch (Exception e1) {
                    LogUtils.w(TAG, "parse notification error", e1);
                    LogUtils.d("OpenClickActivity", "最后尝试加载shortMsg");
                    mWebView.loadData(rawMsg, "text/html", "utf-8");
                }
            }
            // The bundle path always returns here and never reaches the report call below.
            return;
        }
        LogUtils.w(TAG, "msg content is " + extra);
        // Returns when no payload was found, whether the value is null or an empty string.
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        String msgId;
        byte whichPushSDK;

        String title;
        String content;
        String extras;
        try {
            JSONObject jsonObject = new JSONObject(extra);
            msgId = jsonObject.optString(KEY_MSGID);
            // rom_type is narrowed to a byte, the type reportNotificationOpened takes; a missing
            // key gives 0.
            whichPushSDK = (byte) jsonObject.optInt(KEY_WHICH_PUSH_SDK);
            title = jsonObject.optString(KEY_TITLE);
            content = jsonObject.optString(KEY_CONTENT);
            extras = jsonObject.optString(KEY_EXTRAS);

            getPushSDKName(whichPushSDK);

            // optString returns an empty string for a missing n_extras, so this block is skipped
            // and only the report runs.
            if (extras.length() > 0) {
                LogUtils.d("extras" + extras);
                // Throws JSONException if n_extras is not a JSON object, and the catch below then
                // skips the report as well.
                JSONObject extrasJson = new JSONObject(extras);
                LogUtils.d("extrasObject:" + extrasJson);
                String forwardUrl = extrasJson.optString("forwardUrl");
                LogUtils.d("forwardUrl" + forwardUrl);
                // A push.example URL redirects to MainActivity as in the bundle path and returns
                // early, so the open is not reported in that case.
                if (forwardUrl.contains("push.example")) {
                    String h5PageName = XStringUtil.Companion.getParam(forwardUrl, "openPage");
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("pushUrlValue", h5PageName);
                    startActivity(intent);
                    finish();
                    return;
                }
                String shortMsg = extrasJson.optString("shortMsg");
                // forwardUrl takes precedence over shortMsg; when both are empty nothing is loaded
                // and the WebView stays blank.
                if (forwardUrl.length() > 0) {
                    loadForwardUrl(forwardUrl);
                    LogUtils.d("forwardUrl:已经加载地址" + forwardUrl);
                } else if (shortMsg.length() > 0) {
                    mWebView.loadData(shortMsg, "text/html", "utf-8");
                }
            }
            // 增加统计到 jpush
            JPushInterface.reportNotificationOpened(this, msgId, whichPushSDK, extra);
        } catch (JSONException e) {
            LogUtils.w(TAG, "parse notification error");
        }
    }


    private void loadForwardUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            mWebView.loadUrl(url);
        } else {
            LogUtils.w(TAG, "unsupported forwardUrl: " + url);
        }
    }

    /**
     * 这是哪个第三方通道的消息ID 的字段,我们对应出第三方通道名字
     */
    private String getPushSDKName(byte whichPushSDK) {
        // Maps the rom_type channel code to a short name; codes without a case, such as 7 or any
        // negative byte, fall back to jpush.
        String name;
        switch (whichPushSDK) {
            case 0:
                name = "jpush";
                break;
            case 1:
                name = "xiaomi";
                break;
            case 2:
                name = "huawei";
                break;
            case 3:
                name = "meizu";
                break;
            case 4:
                name = "oppo";
                break;
            case 5:
                name = "vivo";
                break;
            case 6:
                name = "asus";
                break;
            case 8:
                name = "fcm";
                break;
            default:
                name = "jpush";
        }

        return name;
    }
}
