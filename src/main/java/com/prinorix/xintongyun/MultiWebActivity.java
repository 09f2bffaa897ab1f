/*
 * Builds on WebActivity's page: initView creates one JavaScriptInterface, registers this activity
 * as its listener for downloads, PDFs, page refresh and the title bar, and exposes it to the page
 * as "Android". Scan results come back through onActivityResult and go, by request code, to the JS
 * function named through setJsMethodName or to wuliuCallback. Location answers arrive through the
 * three callbacks and run as JS on the WebView's thread. Methods called from the bridge's own
 * thread post their UI work to the main thread.
 */
package com.prinorix.xintongyun;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import com.blankj.utilcode.util.ToastUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.listener.DownFileListener;
import com.prinorix.xintongyun.listener.SetTitleBarListener;
import com.prinorix.xintongyun.util.DownloadUtils;

import org.json.JSONObject;

/**
 * A second page with its own bridge "Android" (JS newAgentWeb): location and the map apps,
 * scanning with the answer to a named JS function, brightness, back, downloads, the title bar's colour.
 */
public class MultiWebActivity extends WebActivity implements DownFileListener, JsCallBackListener, SetTitleBarListener {
    /** Request codes of the bridge's scans: scanSxTwoCode and scanQRCode(jsMethod). */
    static final int SCAN_WULIU = 1002, SCAN_JS_METHOD = 1003;
    /**
     * Read when a SCAN_JS_METHOD result arrives; it holds whatever was set last.
     */
    private String jsMethodName;
    private JavaScriptInterface javaScriptInterface;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_web;
    }

    @Override
    protected void initView() {
        super.initView();
        // Created here, and onResume calls resume on it, so it must exist before the first
        // onResume.
        javaScriptInterface = new JavaScriptInterface(this, webView, this);
        javaScriptInterface.setDownFileListener(this);
        javaScriptInterface.setOpenPdfListener(this);
        javaScriptInterface.setJsCallBackListener(this);
        javaScriptInterface.setTitleBarListener(this);
        // Page code reaches it as window.Android; only its @JavascriptInterface methods are
        // callable.
        webView.addJavascriptInterface(javaScriptInterface, "Android");
        // A download the page starts itself takes the same path as one the bridge asks for.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> download(url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        javaScriptInterface.resume();
    }

    public void setJsMethodName(String jsMethodName) {
        this.jsMethodName = jsMethodName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult doesn't take the request code, so any result with scan contents
        // passes; the request code then picks where it goes, and a cancelled scan has no contents
        // and is dropped.
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
        if (result == null || result.getContents() == null) {
            return;
        }
        if (requestCode == SCAN_JS_METHOD) {
            // quote turns the scanned text into a JS string literal, escaping quotes and
            // backslashes: a"b becomes "a\"b".
            JavaScriptInterface.normalQrcode(jsMethodName, JSONObject.quote(result.getContents()));
        } else if (requestCode == SCAN_WULIU) {
            JavaScriptInterface.wuliuCallback(result.getContents());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 55: the location request of BaseActivity.startLocation; the fix follows once granted
        if (requestCode == 55 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            accessBackgroundLocation();
        }
    }

    @Override
    public void locationCallback(String jsonString) {
        // For jsonString {"lat":1} the page runs locationCallback('"{"lat":1}"'), so the function
        // receives the JSON with an extra double quote at each end.
        evaluate("locationCallback('\"" + jsonString + "\"')");
    }

    @Override
    public void gaodeLocationCallback(String jsonString) {
        evaluate("gaodeLocationCallback('\"" + jsonString + "\"')");
    }

    @Override
    public void originLocationCallback(String jsonString) {
        evaluate("originLocationCallback('\"" + jsonString + "\"')");
    }

    private void evaluate(String js) {
        // Posted to the WebView's thread, where evaluateJavascript must run, as these callbacks
        // may come from elsewhere; the script's result is ignored.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    public void setTitleBarColor(String titleBarColor) {
        // Colours the title's parent on the UI thread; parseColor accepts forms such as #RRGGBB
        // and throws IllegalArgumentException on other text.
        runOnUiThread(() -> ((View) title.getParent()).setBackgroundColor(Color.parseColor(titleBarColor)));
    }

    public void linkToGaodeNavi() {
        openMapApp("com.autonavi.minimap", "高德地图");
    }

    public void linkToBaiduNavi() {
        openMapApp("com.baidu.BaiduMap", "百度地图");
    }

    private void openMapApp(String packageName, String name) {
        // Null when that package isn't installed or has no launcher activity; a short toast with
        // the app's name is shown instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            ToastUtils.showShort("请先安装" + name);
        } else {
            // Opens the app at its launch screen; nothing from the page is passed to it.
            startActivity(intent);
        }
    }

    /** Back through the page's history, or closes this page at its first one. */
    public void agentWebBackMethod() {
        // WebView calls must run on the UI thread, and the bridge calls in from its own thread.
        runOnUiThread(() -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });
    }

    public void upBrightnessValue() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    }

    public void defaultBrightnessValue() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setBrightness(float brightness) {
        runOnUiThread(() -> {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_FULL sets this window to full brightness and
            // BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting; only this window
            // changes.
            params.screenBrightness = brightness;
            getWindow().setAttributes(params);
        });
    }

    @Override
    public void download(String url) {
        // Page downloads and bridge requests share this path; DownloadUtils gets this activity as
        // its context.
        DownloadUtils.getInstance().downLoadFile(this, url);
    }

    @Override
    public void refreshPage() {
        // Posted because reload must run on the WebView's thread and refreshPage may come from the
        // bridge's.
        webView.post(webView::reload);
    }
}
