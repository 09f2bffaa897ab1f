/*
 * Bridges a WebView page to native code. The page calls the @JavascriptInterface methods, which
 * either cast the hosting activity to MainActivity, MultiWebActivity or BaseActivity and call into
 * it, or hand off to listeners the host registers through the setters. Results go back to the page
 * as JavaScript call strings run with evaluateJavascript, either on this instance's own WebView or
 * on a static WebView shared by all instances. That static reference is repointed by every
 * constructor and every resume() call, so static callbacks reach whichever page was created or
 * resumed last. Listeners must be set before the page invokes the methods that use them.
 */
package com.prinorix.xintongyun.javascript;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.CacheDiskUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.JsCallBackListener;
import com.prinorix.xintongyun.MultiWebActivity;
import com.prinorix.xintongyun.WebActivity;
import com.prinorix.xintongyun.activity.BaseActivity;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.listener.DownFileListener;
import com.prinorix.xintongyun.listener.H5LoadFinishedListener;
import com.prinorix.xintongyun.listener.OpenPdfListener;
import com.prinorix.xintongyun.listener.ReInvokeMsgCountListener;
import com.prinorix.xintongyun.listener.SetStatusBarColorListener;
import com.prinorix.xintongyun.listener.SetTitleBarListener;
import com.prinorix.xintongyun.qrcode.QRActivity;
import com.prinorix.xintongyun.record.network.RecordCredentialStore;
import com.prinorix.xintongyun.record.ui.RecordActivity;
import com.prinorix.xintongyun.record.ui.RecordListActivity;
import com.prinorix.xintongyun.tools.UtilTools;
import com.prinorix.xintongyun.util.AppShortCutUtil;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class JavaScriptInterface {
    Context context;
    /**
     * Shared by every instance and read by the static callbacks; nothing here clears it, so it
     * keeps the last WebView assigned.
     */
    static WebView webView;
    AppCompatActivity activity;
    private DownFileListener downFileListener;
    private SetStatusBarColorListener statusBarColorListener;
    private JsCallBackListener jsCallBackListener;
    private SetTitleBarListener titleBarListener;
    ReInvokeMsgCountListener reInvokeMsgCountListener;
    OpenPdfListener openPdfListener;
    H5LoadFinishedListener h5LoadFinishedListener;
    public void setDownFileListener(DownFileListener downFileListener){
        this.downFileListener=downFileListener;
    }
    public void setStatusBarColorListener(SetStatusBarColorListener statusBarColorListener){
        this.statusBarColorListener=statusBarColorListener;
}
    public void setJsCallBackListener(JsCallBackListener jsCallBackListener){
        this.jsCallBackListener=jsCallBackListener;
    }
    public void setTitleBarListener(SetTitleBarListener titleBarListener){
        this.titleBarListener=titleBarListener;
    }
    public void setReInvokeMsgCountListener(ReInvokeMsgCountListener reInvokeMsgCountListener){
        this.reInvokeMsgCountListener=reInvokeMsgCountListener;
    }
    public void setOpenPdfListener(OpenPdfListener openPdfListener){
        this.openPdfListener=openPdfListener;
    }

    /**
     * Besides keeping its own WebView, the constructor makes it the static target, so a newly
     * built page receives static callbacks until another instance is created or resumed.
     */
    public JavaScriptInterface(Context context, WebView webView, AppCompatActivity activity) {
        this.context = context;
        JavaScriptInterface.webView = webView;
        this.activity = activity;
        this.ownWebView = webView;
    }

    /**
     * Fixed per instance, so the instance callbacks answer the page that owns this bridge wherever
     * the static reference points.
     */
    private final WebView ownWebView;

    /** Points the static callbacks back at this page's WebView when its screen is on top again. */
    public void resume() {
        JavaScriptInterface.webView = ownWebView;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    public void setH5LoadFinishedListener(H5LoadFinishedListener h5LoadFinishedListener){
        this.h5LoadFinishedListener = h5LoadFinishedListener;
    }
    /**
     * 结束本应用的其他进程后结束自身进程
     */
    @JavascriptInterface
    public void shutdown() {
        // Every listed process of this app other than the current one is killed first, and the
        // current one last, since killing itself first would end the loop before it reached the
        // rest.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

        for(ActivityManager.RunningAppProcessInfo appProcInfo : procList)
        {
            if(appProcInfo.pid != android.os.Process.myPid())
                android.os.Process.killProcess(appProcInfo.pid);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);


    }

    @JavascriptInterface
    public void CallScanCode(String[] arr) {
        // From any other host activity the call does nothing.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).planOpenQrActivity();
        }
    }
    @JavascriptInterface
    public void updateApk(String url) {
        // This call is moved onto the UI thread with runOnUiThread, because bridge methods are
        // invoked on a WebView background thread.
        activity.runOnUiThread(() -> ((MainActivity) activity).updateApk(url));
    }

    @JavascriptInterface
    public void openPDF(String url) {
        // openPdfListener must be registered before the page calls this.
        openPdfListener.openPdf(url);
    }
    /**
     * H5页面是否加载完成触发
     */
    @JavascriptInterface
    public void h5LoadFinished(){
        // h5LoadFinishedListener must be registered before the page reports its load.
        h5LoadFinishedListener.h5LoadFinished();
    }

    @JavascriptInterface
    public void updateH5(String url) {
        ((MainActivity) activity).updateH5(url);
    }

    @JavascriptInterface
    public void updateH5WithVersion(String url, String version) {
        ((MainActivity) activity).updateH5WithVersion(url, version);
    }

    @JavascriptInterface
    public String locationStart(String[] arr) {
        ((MainActivity)activity).startLocation();
        // "1" is returned at once whatever startLocation does, so it only tells the page the
        // request was passed on.
        return "1";
    }

    //在MultiWebActivity中的定位请求调用此方法
    @JavascriptInterface
    public String locationStartNewWebView(String[] arr) {
        ((MultiWebActivity)activity).startLocation();
        return "1";
    }

    @JavascriptInterface
    public String linkToGaodeNavi(String[] arr) {

        ((MultiWebActivity)activity).linkToGaodeNavi();
        return "1";
    }

    @JavascriptInterface
    public String linkToBaiduNavi(String[] arr) {
        ((MultiWebActivity)activity).linkToBaiduNavi();
        return "1";
    }

    @JavascriptInterface
    public String originStartLocation(String[] arr) {
        ((MainActivity)activity).originStartLocation();
        return "1";
    }

    @JavascriptInterface
    public void stopLocation(String[] arr) {
        LogUtils.d("JavaScriptinterface", "stopLocation:" + arr.toString());
        // Stopping is skipped unless the host is a MainActivity whose location client already
        // exists.
        if (activity instanceof MainActivity && ((MainActivity) activity).mLocationClient != null) {
            ((MainActivity) activity).mLocationClient.stopLocation();
        }
    }

    /**
     * Runs on the calling thread with no post, so the caller must be on the WebView's UI thread.
     * The value sits inside '"…"', so for abc the script is gaodeLocationCallback('"abc"') and the
     * page receives the text with its double quotes.
     */
    public static void gaodeLocationCallback(String value) {
        webView.evaluateJavascript("gaodeLocationCallback('\"" + value + "\"')",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });

    }

    public void originLocationCallback(String value){
        // Targets this instance's WebView rather than the shared one; the quoting matches
        // gaodeLocationCallback.
        ownWebView.evaluateJavascript("originLocationCallback('\"" + value + "\"')",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
    }

    public static void locationCallback(String value) {
        // JSONObject.quote turns the wrapped value into a JavaScript string literal, so abc
        // becomes locationCallback("\"abc\"") and the page receives "abc" with its quotes, even if
        // the value holds quotes or backslashes.
        webView.evaluateJavascript("locationCallback(" + JSONObject.quote("\"" + value + "\"") + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });

    }
    
    public static void openH5Page(String pageName) {
        // pageName must be non-null, since its length is read for logging.
        LogUtils.d("JavaScriptInterface", "openH5Page被调用, pageName=" + pageName);
        
        // 检查参数
        LogUtils.d("JavaScriptInterface", "pageName长度: " + pageName.length());
        
        String jsCode = "openPage('" + pageName + "')";
        LogUtils.d("JavaScriptInterface", "准备执行的JS代码: " + jsCode);
        
        // Posting lets this be called from any thread; the script then runs on the UI thread after
        // the log lines above.
        webView.post(() -> {
            LogUtils.d("JavaScriptInterface", "开始执行JS: " + jsCode);
            webView.evaluateJavascript(jsCode,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            LogUtils.d("JavaScriptInterface", "JS执行结果: " + value);
                        }
                    });
        });
    }
    public static void wuliuCallback(String value) {
        // Builds the same script as locationCallback, so the page handles both through its
        // locationCallback function.
        webView.evaluateJavascript("locationCallback(" + JSONObject.quote("\"" + value + "\"") + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });

    }

    public static void normalQrcode(String jsMethod, String value) {
        // value is inserted as written, so the caller must pass a complete JavaScript expression;
        // jsMethod cb with value 'x' runs cb('x').
        webView.evaluateJavascript(jsMethod + "(" + value + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
    }

    @JavascriptInterface
    public void getRegistrationId() {
        final String registrationId = SPStaticUtils.getString("registrationId");
        // With no stored ID, or an empty one, the page gets no callback at all.
        if (registrationId == null || registrationId.length() == 0) {
            return;
        }
        final String registrationCallback = "registrationIdCallback('" + registrationId + "')";
        // Posted because the bridge thread is not the WebView's thread, which evaluateJavascript
        // needs.
        ownWebView.post(() -> ownWebView.evaluateJavascript(registrationCallback,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("ContentValues", s);
                    }
                }));
    }

    @JavascriptInterface
    public void getVersion() {

        // The version is read on the bridge thread; only running the script is posted to the
        // WebView.
        final String versionCallBack = "onVersionCallback('" + UtilTools.getVersionName(context) + "')";
        ownWebView.post(() -> ownWebView.evaluateJavascript(versionCallBack,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("ContentValues", s);
                    }
                }));
    }

    /**
     * 重新统计消息数量
     */
    @JavascriptInterface
    public static void getReInvokeMsgCount() {
        // Being static, it answers through the shared WebView, which may belong to a different
        // page than the one that called.
        final String reinvokeMsgCount = "reInvokeMsgCount('')";
        webView.post(() -> webView.evaluateJavascript(reinvokeMsgCount,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("ContentValues", s);
                    }
                }));
    }

    /**
     * 设置状态栏颜色
     *
     * @param color 状态栏颜色
     */
    @JavascriptInterface
    public void setStatusBarColor(String color) {
        // statusBarColorListener must be set before the page calls this.
        statusBarColorListener.onStatusBarListener(color);
    }

    /**
     * 扫描二维码，结果以请求码1002返回
     */
    @JavascriptInterface
    public void scanSxTwoCode() {
        // The scan uses all barcode formats, camera 0 and no beep, and its result returns to the
        // activity's onActivityResult with request code 1002; this method does not wait for it.
        new IntentIntegrator(activity)
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setCameraId(0)
                .setBeepEnabled(false)
                .setCaptureActivity(QRActivity.class)
                .setRequestCode(1002)
                .initiateScan();
    }

    /**
     * 调用手机扫一扫
     *
     * @param jsMethod 回调时，所调用的js方法名
     */
    @JavascriptInterface
    public void scanQRCode(String jsMethod) {
        // The host must be a MultiWebActivity. The JavaScript method name is stored on it before
        // the scan starts, so it is already in place when the result for request code 1003
        // arrives.
        MultiWebActivity multiWebActivity = (MultiWebActivity) activity;
        multiWebActivity.setJsMethodName(jsMethod);
        new IntentIntegrator(activity)
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setCameraId(0)
                .setBeepEnabled(false)
                .setCaptureActivity(QRActivity.class)
                .setRequestCode(1003)
                .initiateScan();
    }

    @JavascriptInterface
    public void agentWebBack() {
        ((MultiWebActivity)activity).agentWebBackMethod();
    }
    @JavascriptInterface
    public void clearCache(){
        // Posted because WebView.clearCache must run on the UI thread; true also deletes the
        // WebView's disk cache files, and the default CacheDiskUtils cache is emptied with it.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
                CacheDiskUtils.getInstance().clear();
            }
        });
    }

    /**
     * 开启一个新的页面,新activity
     * @param url 传递到新页面链接
     */
    @JavascriptInterface
    public void agentWeb(String url) {
        Intent intent=new Intent(activity, WebActivity.class);
        Bundle bundle=new Bundle();
        // A null URL becomes an empty string, so the bundle always carries the key.
        url = url == null ? "" : url;
        bundle.putString("url", url);
        // Only this launcher adds singleInstance with the value "1"; newAgentWeb sends the URL
        // alone.
        bundle.putString("singleInstance", "1");
        intent.putExtras(bundle);
        //在新任务中启动，若已存在则将其上的activity出栈销毁
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * 开启一个新的web预览的界面
     *
     * @param url 传递到新页面链接
     */
    @JavascriptInterface
    public void newAgentWeb(String url) {
        Intent intent=new Intent(activity, MultiWebActivity.class);
        Bundle bundle=new Bundle();
        url = url == null ? "" : url;
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * 重新统计消息数量
     */
    @JavascriptInterface
    public void newAgentWeb(String url, boolean isNeedReInvokeMsgCount) {
        // This overload leaves opening the page to the registered listener and passes on whether
        // the message count should be recounted.
        reInvokeMsgCountListener.reInvokeMsgCount(url, isNeedReInvokeMsgCount);
    }

    /**
     * H5桌面图标上数据同步
     *
     * @param count 消息数据
     */
    @JavascriptInterface
    public void setCornerMarkCount(int count) {
        // The application context is used, so the badge update does not depend on the calling
        // activity.
        AppShortCutUtil.setCount(count, App.getAppContext());
    }

    /**
     * H5tabbar数据同步
     *
     * @param msg 消息数据
     */
    @JavascriptInterface
    public void tabbarRedCountNum(String msg) throws JSONException {
        Log.d("Badge", "tabbarRedCountNum 参数: " + msg);
        // For {"msgCount":"5"} or {"msgCount":5}, optString yields "5" and the badge is set to 5;
        // text that is not JSON throws JSONException back to the bridge.
        JSONObject jsonObject = new JSONObject(msg);
        String msgCount = jsonObject.optString("msgCount");
        Log.d("Badge", "tabbarRedCountNum msgCount: " + msgCount);
        AppShortCutUtil.setCount(Integer.parseInt(msgCount), App.getAppContext());
    }


    /**
     * 调用android分享
     *
     * @param msg 分享链接
     */
    @JavascriptInterface
    public void shareTypeBusinessCard(String msg) throws JSONException {
        ((BaseActivity)activity).shareTypeBusinessCard(msg);
    }

    /**
     * 下载保存图片到本地
     */
    @JavascriptInterface
    public void appSaveNameCardImage(String msg) throws JSONException {
        ((BaseActivity)activity).appSaveNameCardImage(msg);
    }

    /**
     * 调起原生更新现有通讯录
     */
    @JavascriptInterface
    public void addPhoneNumberToContacts(String msg) throws JSONException {
        ((BaseActivity)activity).addPhoneNumberToContacts(msg);
    }

    /**
     * 调用原生新建日程
     */
    @JavascriptInterface
    public void addCalendarMeet(String msg) throws JSONException {
        ((BaseActivity)activity).addCalendarMeet(msg);
    }


    /**
     * 调用原生删除日程
     */
    @JavascriptInterface
    public void deleteCalendarMeet(String msg) throws JSONException {
        ((BaseActivity)activity).deleteCalendarMeet(msg);
    }

    /**
     * 调用系统亮度调高,打开多webview方式
     */
    @JavascriptInterface
    public void upBrightnessValue() {
        ((MultiWebActivity)activity).upBrightnessValue();
    }

    /**
     * 调用系统调为默认亮度,此只在打开多webview方式下的activity中生效
     */
    @JavascriptInterface
    public void defaultBrightnessValue() {
        ((MultiWebActivity)activity).defaultBrightnessValue();
    }

    /**
     * 刷新关联之前界面
     */
    @JavascriptInterface
    public void refreshPage() {
        // jsCallBackListener must be set before the page asks for a refresh.
        jsCallBackListener.refreshPage();
    }

    /**
     * 下载文件
     */
    @JavascriptInterface
    public void downloadFile(String url) {
        // The listener always gets the URL. The activity's own download also runs only when the
        // host is a MultiWebActivity that is not itself the listener, so a host acting as listener
        // is not called twice.
        downFileListener.download(url);
        if (activity instanceof MultiWebActivity && downFileListener != activity) {
            ((MultiWebActivity) activity).download(url);
        }
    }
    /**
     * 设置标题栏颜色
     */
    @JavascriptInterface
    public void setTitleBarColor(String color) {
        // Unlike the other listeners, a missing title bar listener is tolerated and the call then
        // does nothing.
        if (titleBarListener != null) titleBarListener.setTitleBarColor(color);
    }
    /**
     * 打开bles界面
     */
    @JavascriptInterface
    public void startBledemoActivity(int tabPosition) {
        // tabPosition is passed on unchanged; hosts other than MainActivity ignore the call.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).startSUManagerPage(tabPosition);
        }
    }


    /**
     * 打开tep界面
     */
    @JavascriptInterface
    public void startTepActivity() {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).startTemManagerPage();
        }
    }


    /**
     * 扫码枪
     */
    @JavascriptInterface
    public void startInfraredScan() {
        // Scanning starts only when the host is a MainActivity whose scanner observer exists.
        if (activity instanceof MainActivity && ((MainActivity) activity).scjObserver != null) {
            ((MainActivity) activity).scjObserver.startScan();
        }
    }

    /**
     * 扫码枪结果
     */
    public void onInfraredScanResult(String value) {
        // JSONObject.quote turns the scanned text into a JavaScript string literal, so a"b arrives
        // intact as onInfraredScanResult("a\"b"); posting makes this callable from any thread.
        ownWebView.post(() -> ownWebView.evaluateJavascript("onInfraredScanResult(" + JSONObject.quote(value) + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                }));
    }

    /**
     * 隐私政策
     */
    @JavascriptInterface
    public void privacy(){
        // Opens a page bundled in the app's assets; outside MainActivity nothing happens.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openH5("file:///android_asset/privacy.html");
        }
    }

    /**
     *   服务协议
     */
    @JavascriptInterface
    public void service(){
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openH5("file:///android_asset/servicePolicy.html");
        }
    }

    /**
     * 打开录音功能
     * 参数为 token，或含 token 与 type 的 JSON；type 为 2 时沿用 2，否则为 0
     */
    @JavascriptInterface
    public void openRecordPage(String tokenOrType) {
        final String tokenArg;
        int recordMode;
        // Input that starts with { after trimming is read as JSON. {"token":"t1","type":2} gives
        // token t1 and mode 2; type 1 or no type gives mode 0; JSON that fails to parse leaves the
        // token empty and mode 0. Anything else, including null, is used as the token itself with
        // mode 0.
        if (tokenOrType != null && tokenOrType.trim().startsWith("{")) {
            String token = "";
            int typeValue = 0;
            try {
                JSONObject json = new JSONObject(tokenOrType);
                token = json.optString("token", "");
                int type = json.optInt("type", 0);
                if (type == 2) {
                    typeValue = 2;
                }
            } catch (JSONException ignored) {
            }
            tokenArg = token;
            recordMode = typeValue;
        } else {
            tokenArg = tokenOrType;
            recordMode = 0;
        }
        // A final copy is needed because the callback lambdas below capture it.
        final int recordType = recordMode;
        RecordCredentialStore.getInstance(context).ensureCredential(tokenArg, false,
            new RecordCredentialStore.Callback() {
                @Override
                public void onSuccess(RecordCredentialStore.Credential credential) {
                    // The callback switches to the UI thread before touching the activity, and a
                    // finishing activity starts nothing.
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing()) {
                            return;
                        }
                        Intent intent = new Intent(activity, RecordActivity.class);
                        // SINGLE_TOP reuses a RecordActivity already at the top instead of
                        // stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("recordType", recordType);
                        activity.startActivity(intent);
                    });
                }

                @Override
                public void onFailure(String message) {
                    // On failure, the credential store's message is shown as a long toast on the
                    // UI thread.
                    activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
                }
            });
    }

    /**
     * 打开录音上传队列管理页
     */
    @JavascriptInterface
    public void openRecordList() {
        // Started through runOnUiThread because bridge calls arrive on a background thread.
        activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, RecordListActivity.class)));
    }

    /**
     * 录音完成回调给 H5
     * 参数: localPath - 本地文件路径, durationMs - 时长（毫秒）
     */
    public static void onRecordComplete(String localPath, long durationMs) {
        // The shared reference is read once into a local, so the null check and the posted call
        // use the same WebView even if resume() repoints it meanwhile; with none set, the result
        // is dropped.
        WebView currentWebView = JavaScriptInterface.webView;
        if (currentWebView == null) return;
        // The duration reaches the page in seconds, e.g. 2500 ms becomes 2.5, and the path is
        // quoted as a JavaScript string.
        String js = "onRecordComplete(" + JSONObject.quote(localPath) + "," + (durationMs / 1000.0) + ")";
        currentWebView.post(() -> currentWebView.evaluateJavascript(js, null));
    }

}
