/*
 * Hosts the app's web front end in a single WebView and connects it to native features. initData
 * picks the start URL from the push payload, a downloaded page bundle, a stored test server URL or
 * the bundled asset. It then registers the result launchers, configures the WebView and its
 * "Android" JavaScript interface, and loads the page. Native results come back to the page as
 * evaluateJavascript calls posted onto the WebView: scans, BLE data, location, network state,
 * keyboard height, file choices and bundle updates. Callbacks share mWebView, mUrl, failingUrl,
 * the pending file-chooser callbacks with imageUri, and the deferred h5PageName and
 * h5UpdatedVersion values.
 */
package com.prinorix.xintongyun.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import cn.jpush.android.api.JPluginPlatformInterface;

import com.blankj.utilcode.util.CacheDiskUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.AppManager;
import com.prinorix.xintongyun.JsCallBackListener;
import com.prinorix.xintongyun.MultiWebActivity;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;
import com.prinorix.xintongyun.bean.Code;
import com.prinorix.xintongyun.config.ProjectPackageName;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.listener.DownFileListener;
import com.prinorix.xintongyun.listener.H5LoadFinishedListener;
import com.prinorix.xintongyun.listener.PrivacyViewOnclickListener;
import com.prinorix.xintongyun.listener.ReInvokeMsgCountListener;
import com.prinorix.xintongyun.listener.SetStatusBarColorListener;
import com.prinorix.xintongyun.listener.ZndjListener;
import com.prinorix.xintongyun.maplocation.AmapLocationListener;
import com.prinorix.xintongyun.networklibs.NetType;
import com.prinorix.xintongyun.networklibs.NetWork;
import com.prinorix.xintongyun.qrcode.QRActivity;
import com.prinorix.xintongyun.scj.OnInfraredDecodeResultListener;
import com.prinorix.xintongyun.scj.SCJObserver;
import com.prinorix.xintongyun.tools.UtilTools;
import com.prinorix.xintongyun.util.DialogUtil;
import com.prinorix.xintongyun.util.DownloadUtils;
import com.prinorix.xintongyun.util.DownloadingDialog;
import com.prinorix.xintongyun.util.EPSoftKeyBoardListener;
import com.prinorix.xintongyun.util.PermissionUtil;
import com.prinorix.xintongyun.util.PermissionUtils;
import com.prinorix.xintongyun.util.XStringUtil;
import com.prinorix.xintongyun.util.ZndjUtil;
import com.prinorix.xintongyun.view.PrivacyView;
import com.prinorix.xintongyun.viewModel.SplashViewModel;
import com.prinorix.zndj.activity.ActivityBleCollect;
import com.prinorix.zndj.activity.ActivityTemCollect;
import com.prinorix.zndj.bean.BleBean;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.callback.UpdateCallback;
import com.king.app.updater.http.OkHttpManager;
import com.lxj.xpopup.XPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements SetStatusBarColorListener, AmapLocationListener.MyLocationListener, JsCallBackListener, DownFileListener, ZndjListener, ReInvokeMsgCountListener, H5LoadFinishedListener {
    /**
     * Request code for the startActivityForResult file chooser; onActivityResult routes it to
     * chooseBelow or chooseAbove.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 0;

    /**
     * Request code passed to the barcode scanner; onActivityResult treats it, together with 1002,
     * as a scan result.
     */
    public static final int ZXING_QR_CODE = 1001;

    WebView mWebView;
    public String name;
    public ValueCallback<Uri> uploadMessage;
    public ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Pending file-chooser callback from the single-Uri openFileChooser variants. It takes
     * priority over mUploadCallbackAboveL when results arrive and is nulled once answered.
     */
    public ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Pending callback from onShowFileChooser. Because that method returns true, this callback
     * must receive exactly one onReceiveValue, null included, before the page can open another
     * chooser.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;
    private View noNetView;
    private View setUrlView;
    private Timer timer;
    NetType type;
    /**
     * Start URL. A non-empty value set from the push payload skips the local-bundle lookup in
     * initData; refreshPage also reloads it.
     */
    private String mUrl = "";
    TextView register_id;

    private JPluginPlatformInterface jPluginPlatformInterface;
    private SplashViewModel splashViewModel;
    private JavaScriptInterface javaScriptInterface;

    private TextView mTextView;
    private AlertDialog mDialog;
    /**
     * Request code handed to PermissionUtil.gotoPermission; returning from that screen lands in
     * onActivityResult, which retries the action pending in actionList.
     */
    private static final int neverShowAgainPermissionRequestCode = 66;

    private DownloadingDialog downloadingDialog;
    private ActivityResultLauncher<Intent> activityBleCollectLauncher;
    private ActivityResultLauncher<Intent> activityTempCollectLauncher;
    private ActivityResultLauncher<Intent> configUrlLauncher;
    private ActivityResultLauncher<Intent> reInvokeMsgCountLauncher;
    private ActivityResultLauncher<Intent> h5OpenCameraLauncher;
    private final int what_error_page = 3;
    private final int what_delay_load = 4;

    /**
     * Every message, whatever its what value, loads the bundled error page; onReceivedError posts
     * what_error_page here with a 400 ms delay.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == what_error_page) {
                mWebView.loadUrl("file:///android_asset/index.html");

            } else {
                mWebView.loadUrl("file:///android_asset/index.html");
            }


            return false;
        }
    });

    /**
     * Created only for the two package flavors checked in initData, and registered as a lifecycle
     * observer there; decoded infrared scans are forwarded to the page through
     * javaScriptInterface.
     */
    public SCJObserver scjObserver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initImmersionBar() {
        // The two listed package flavors get a black status bar; every other flavor uses
        // colorStatusBar. All flavors get a white navigation bar and light status-bar text.
        if (getPackageName().equals(ProjectPackageName.gangCaiHao.getPackageName()) || getPackageName().equals(ProjectPackageName.jianLongYunCai.getPackageName())) {
            ImmersionBar.with(this).navigationBarColor(R.color.white).fitsSystemWindows(true).statusBarColor(R.color.black).statusBarDarkFont(false).init();
        } else {
            ImmersionBar.with(this).navigationBarColor(R.color.white).fitsSystemWindows(true).statusBarColor(R.color.colorStatusBar).statusBarDarkFont(false).init();

        }

    }

    @Override
    protected void initData() {
        super.initData();
        // Push-notification extras arrive as a bundle. The EXTRA field is a JSON string whose
        // forwardUrl decides either which page to open inside the app or which URL to load instead
        // of the default.
        Intent intent = this.getIntent();  //获取已有的intent对象 得到MainActivity的intent
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // 推送通知的标题
                String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
                // 推送通知的内容
                String content = bundle.getString("cn.jpush.android.ALERT");
                // 自定义字段（extras参数）
                String extra = bundle.getString("cn.jpush.android.EXTRA");

                LogUtils.d("MainActivity", "推送数据 - title: " + title);
                LogUtils.d("MainActivity", "推送数据 - content: " + content);
                LogUtils.d("MainActivity", "推送数据 - extra: " + extra);

                // A missing forwardUrl key makes getString throw JSONException, which is caught
                // here, so a push without it leaves mUrl and h5PageName untouched.
                try {
                    // 确保extra不为null
                    if (extra != null) {
                        // 尝试将extra字符串解析为JSON对象
                        org.json.JSONObject jsonObject = new org.json.JSONObject(extra);
                        LogUtils.d("MainActivity", "extra解析为JSON成功");

                        // 从JSON中获取forwardUrl
                        String forwardUrl = jsonObject.getString("forwardUrl");
                        LogUtils.d("MainActivity", "从JSON获取forwardUrl: " + forwardUrl);

                        // 判断forwardUrl是否包含特定字符串
                        LogUtils.d("MainActivity", "检查是否包含xtyHost(mobile.app.example): " + forwardUrl.contains("mobile.app.example"));
                        // URLs containing the app's own host keep the default start page and only
                        // record the openPage query parameter, which h5LoadFinished opens once the
                        // page reports it has loaded; any other URL replaces the start page
                        // entirely.
                        if (forwardUrl.contains("mobile.app.example")) {
                            h5PageName = XStringUtil.Companion.getParam(forwardUrl, "openPage");
                            LogUtils.d("MainActivity", "解析h5PageName: " + h5PageName);
                            LogUtils.d("MainActivity", "使用XStringUtil.Companion.getParam(" + forwardUrl + ", openPage)");
                        } else {
                            mUrl = jsonObject.getString("forwardUrl");
                            LogUtils.d("MainActivity", "设置mUrl为forwardUrl: " + mUrl);
                        }
                    } else {
                        LogUtils.d("MainActivity", "extra为null");
                    }
                } catch (org.json.JSONException e) {
                    LogUtils.d("MainActivity", "解析extra JSON异常: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // 获取打开页面参数
            if (intent.hasExtra("pushUrlValue")) h5PageName = intent.getStringExtra("pushUrlValue");
            LogUtils.d("MainActivity", "从intent获取h5PageName: " + h5PageName);
            LogUtils.d("MainActivity", "intent extras: " + intent.getExtras());
        }


        // Launchers are registered before anything else because registerForActivityResult must be
        // called while the activity is still being created.
        initLauncher();

        // initWebView must come before isNeedClearCache, which clears the WebView cache, and
        // before the loadUrl below.
        initWebView();
        isNeedClearCache();

        initLocation();


        // mUrl is empty unless a push supplied forwardUrl. The downloaded bundle is tried first;
        // with no stored bundle, the bundled asset is used unless a test server URL of more than
        // five characters was saved.
        if (mUrl == null || mUrl.length() == 0) {
            String distH5Url = SPUtils.getInstance().getString("distH5Url");
            if (distH5Url != null && distH5Url.length() > 0) {
                String[] urls = distH5Url.split("file://");
                if (urls.length == 2) {
                    File file = new File(urls[1]);
                    if (file.exists()) {
                        mUrl = distH5Url;
                    } else
                        mUrl = "file:///android_asset/www/dist/index.html";
                } else
                    mUrl = "file:///android_asset/www/dist/index.html";


            } else
            {

                mUrl = "file:///android_asset/www/dist/index.html";

                //优先配置页
                String h5Url = SPStaticUtils.getString("test_server_url");
                if (h5Url != null && h5Url.length() > 5) {
                    mUrl = h5Url;
                }

            }

        }

        mWebView.loadUrl(mUrl);

        timer = new Timer();

        // The view model is created here and observed again in setListener, so setListener must
        // run after initData.
        splashViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(App.app)).get(SplashViewModel.class);
        splashViewModel.getNewVersion();

        // Whenever the server-reported version differs from the stored localVersion, including
        // when none is stored yet, both caches are cleared, the page is reloaded and the new
        // version is saved so this runs once per version.
        splashViewModel.newVersionLiveData.observe(this, version -> {
            //若果本地的版本号为空 则第一次去更新一次
            String localVersion = SPStaticUtils.getString("localVersion");
            if (localVersion == null || localVersion.length() == 0 || !localVersion.equals(version)) {
                mWebView.clearCache(true);
                CacheDiskUtils.getInstance().clear();
                mWebView.reload();
                SPStaticUtils.put("localVersion", version);
            }


        });


        // The push plugin object is only created after privacy consent; onStart and onStop check
        // it for null for that reason.
        if (App.app.isUserAgreePrivacy()) {
            jPluginPlatformInterface = new JPluginPlatformInterface(MainActivity.this);
        }


        if (getPackageName().contains(ProjectPackageName.shouChiJi.getPackageName()) || getPackageName().contains(ProjectPackageName.lengzha850.getPackageName())) {
            scjObserver = new SCJObserver(this, new OnInfraredDecodeResultListener() {
                @Override
                public void onSuccess(String content) {
                    javaScriptInterface.onInfraredScanResult(content);
                }
            });
            //将观察者注册给被观察者，则该观察者开始监听被观察者了，即外界的事件发生了
            MainActivity.this.getLifecycle().addObserver(scjObserver);
        }
    }

    /**
     * Registers the five launchers whose results are forwarded to the page or to the file-chooser
     * callbacks.
     */
    private void initLauncher() {
        //蓝牙采集界面
        activityBleCollectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Both collection screens return a serialized BleBean under "bleBean"; a cancelled
            // screen with no data sends nothing to the page.
            Intent data = result.getData();
            if (data != null) {
                BleBean bleBean = (BleBean) data.getSerializableExtra("bleBean");
                sendBleData(bleBean);
            }
        });

        //温度采集
        activityTempCollectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (data != null) {
                BleBean bleBean = (BleBean) data.getSerializableExtra("bleBean");
                sendBleData(bleBean);
            }
        });

        configUrlLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
           Intent data =  result.getData();
            // testZipUrl wins over test_server_url. A zip URL starts a bundle download whose unzip
            // result is handled by the unZipCallback observer; a server URL is loaded directly
            // without being saved here.
            if (data != null) {
                String url = data.getStringExtra("testZipUrl");
                if (url != null && url.length() > 0) {
                    updateH5(url);
                } else {
                    String server_url = data.getStringExtra("test_server_url");
                    if (server_url != null && server_url.length() > 0) {
                        mWebView.loadUrl(server_url);
                    }
                }
            }
        });

        // Whatever the MultiWebActivity result, the page is asked to run reInvokeMsgCount() once
        // it returns; the value is only logged.
        reInvokeMsgCountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> mWebView.post(() -> mWebView.evaluateJavascript("reInvokeMsgCount()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtils.d("Push", value);
            }
        })));


        // Shared by every file-chooser path. RESULT_OK with no data means the camera wrote to
        // imageUri via EXTRA_OUTPUT, so that Uri is delivered; with data, the picked Uri(s) are
        // delivered through chooseBelow or chooseAbove.
        h5OpenCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            int resultCode = result.getResultCode();
            if (RESULT_OK == resultCode) {
               Intent data =  result.getData();
                if (data == null) {
                    if (mUploadCallbackBelow != null) {
                        mUploadCallbackBelow.onReceiveValue(imageUri);
                        return;
                    } else if (mUploadCallbackAboveL != null) {
                        mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
                        return;
                    } else {
                        // Only reached when neither callback is pending; nothing is delivered.
                        LogUtils.e("发生错误:", "发生错误");
                    }
                } else {
                    if (mUploadCallbackBelow != null) {
                        chooseBelow(resultCode, data);
                        return;
                    }
                    if (mUploadCallbackAboveL != null) {
                        chooseAbove(resultCode, data);
                        return;
                    }
                }
            } else {
                // On cancel, both pending callbacks get null so the WebView can open a chooser
                // again, and both references are dropped.
                if (mUploadCallbackBelow != null) {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
                if (mUploadCallbackAboveL != null) {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
                mUploadCallbackBelow = null;
                mUploadCallbackAboveL = null;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (App.app.isUserAgreePrivacy() && jPluginPlatformInterface != null) {
            jPluginPlatformInterface.onStart(MainActivity.this);
        }
    }

    /**
     * Compares the installed versionName with the one stored at the last launch. On any mismatch,
     * first launch included, the WebView and disk caches are cleared before the first page load.
     */
    private void isNeedClearCache() {
        String versionName = UtilTools.getVersionName(this);
        String localVersionName = SPStaticUtils.getString("versionName");
        if (!versionName.equals(localVersionName)) {
            mWebView.clearCache(true);
            CacheDiskUtils.getInstance().clear();
            SPStaticUtils.put("versionName", versionName);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        noNetView = findViewById(R.id.no_net);
        setUrlView = findViewById(R.id.set_url);
        //显示隐私协议界面
        if (getPackageName().contains(ProjectPackageName.xinTongYun.getPackageName())) {
            boolean isAgreePrivacy = SPUtils.getInstance().getBoolean("isAgreePrivacyKey");
            if (!isAgreePrivacy) {
                //协议同意窗口
                showPrivacyView();
            }
        } else {
            if (ZndjUtil.Companion.isZndj(this)) {
                myRequestPermission();
            }
        }

        showSetUrlView(true);

    }

    private void showRegisterID() {
        SPStaticUtils.getString("registrationId");
    }

    //协议同意窗口
    private void showPrivacyView() {
        // Agreeing persists isAgreePrivacyKey and starts the consent-gated services through
        // afterUserAgreePolicy; disagreeing closes every activity. The two links open the bundled
        // policy pages.
        PrivacyView privacyView = new PrivacyView(MainActivity.this);
        privacyView.setPrivacyViewOnclickListener(new PrivacyViewOnclickListener() {
            @Override
            public void onAgreeClickListener() {
                SPUtils.getInstance().put("isAgreePrivacyKey", true);
                privacyView.dismiss();
                afterUserAgreePolicy();
            }

            @Override
            public void onDisAgreeClickListener() {
                AppManager.getInstance().removeAllActivity();
            }

            @Override
            public void onServiceAgreementClickListener() {
                openH5("file:///android_asset/servicePolicy.html");
            }

            @Override
            public void onPrivacyAgreementClickListener() {
                openH5("file:///android_asset/privacy.html");
            }
        });
        XPopup.setShadowBgColor(Color.parseColor("#7F000000"));
        // Back press and outside touches are disabled so the popup can only be closed by one of
        // its buttons.
        new XPopup.Builder(MainActivity.this).dismissOnBackPressed(false).dismissOnTouchOutside(false).asCustom(privacyView).show();

    }

    private void openPdfActivity(String url) {
        Intent intent = new Intent(this, PDFActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    protected void setListener() {

        // Tapping the set-URL view opens ConfigUrlActivity; its result is handled by
        // configUrlLauncher.
        setUrlView.setOnClickListener(v -> configUrlLauncher.launch(new Intent(mActivity, ConfigUrlActivity.class)));
        //软键盘监听
        EPSoftKeyBoardListener.setListener(this, new EPSoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                MainActivity.this.keyBoardShow(height);

            }

            @Override
            public void keyBoardHide(int height) {
                MainActivity.this.keyBoardHide(height);
            }
        });

        // Receives the outcome of unZipDist. On success a message longer than ten characters is
        // taken as the page path to load; shorter messages, such as a bare status word, are
        // ignored.
        splashViewModel.unZipCallback.observe(this, result -> {
            if (result.getCode().equals(Code.Sucess)) {
                if (result.getMsg().length() > 10) {
                    ToastUtils.showShort("页面更新成功");
                    mWebView.loadUrl(result.getMsg());
                }
            }

        });
    }


    private void keyBoardShow(int height) {
        // A height of 300 produces keyBoardShow('"300"'), so the page receives a string that
        // includes the double quotes. The call is posted because evaluateJavascript must run on
        // the WebView's thread.
        mWebView.post(() -> mWebView.evaluateJavascript("keyBoardShow('\"" + height + "\"')", value -> {

        }));
    }

    private void keyBoardHide(int height) {
        mWebView.post(() -> mWebView.evaluateJavascript("keyBoardHide('\"" + height + "\"')", value -> {

        }));
    }

    @Override
    @NetWork(netType = NetType.AUTO)
    public void network(NetType netType) {
        switch (netType) {
            case AUTO:
                tellJsNetWorkState(type);
                break;
            case WIFI:
                type = NetType.WIFI;
                showNoNetView(false);
                tellJsNetWorkState(type);
                break;
            case CMNET:
            case CMWAP:
                type = NetType.CMWAP;
                showNoNetView(false);
                tellJsNetWorkState(type);

                break;
            case NONE:
                type = NetType.NONE;
                tellJsNetWorkState(type);

                // Runs on the Timer's thread, so the view change is moved back to the UI thread;
                // the check of type inside makes a reconnect within three seconds cancel the
                // offline view.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (type == NetType.NONE) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showNoNetView(true);
                                }
                            });

                        }
                    }
                }, 3000);

                break;
        }
    }

    public void showNoNetView(boolean showNo) {
        if (showNo) {
            noNetView.setVisibility(View.VISIBLE);

        } else {
            noNetView.setVisibility(View.GONE);

            // Hiding the offline view also makes the WebView visible again.
            mWebView.setVisibility(View.VISIBLE);

        }
    }

    private void initWebView() {
        mWebView = findViewById(R.id.webView);
        register_id = findViewById(R.id.register_id);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptEnabled(true);

        // Lets page scripts open windows, which onCreateWindow turns into loads in the main
        // WebView.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);//关键点

        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        //缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //混合内容: https页面不加载http内容.
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setDownloadListener(mDownloadListener);

        javaScriptInterface = new JavaScriptInterface(MainActivity.this, mWebView, this);
        javaScriptInterface.setStatusBarColorListener(this);
        javaScriptInterface.setJsCallBackListener(this);
        javaScriptInterface.setDownFileListener(this);
        javaScriptInterface.setReInvokeMsgCountListener(this);
        javaScriptInterface.setOpenPdfListener(this);
        javaScriptInterface.setH5LoadFinishedListener(this);

        // Exposes javaScriptInterface to page scripts as window.Android; the interface calls back
        // into this activity through the listeners set above.
        mWebView.addJavascriptInterface(javaScriptInterface, "Android");
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


    }

    /**
     * Downloads started by the page go to the public Downloads folder through the system
     * DownloadManager. The session cookie and user agent are copied from the WebView so the
     * request looks like the page's own request; any failure is only logged.
     */
    private final DownloadListener mDownloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {

                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true);
                request.setVisibleInDownloadsUi(true);
                String newUrl = url.replace("https", "http");
                request.setMimeType(mimetype);
                // The name from the query's url parameter is preferred; URLUtil's guess is the
                // fallback, and if both are empty the download is dropped silently.
                String name = myGuessFileName(newUrl, contentDisposition, mimetype);
                String urlName = URLUtil.guessFileName(newUrl, contentDisposition, mimetype);
                if (name.length() == 0) {
                    if (urlName.length() == 0) {
                        return;
                    }
                    name = urlName;
                }
                String cookie = CookieManager.getInstance().getCookie(newUrl);
                request.addRequestHeader("Cookie", cookie);
                request.addRequestHeader("User-Agent", mWebView.getSettings().getUserAgentString());
                request.addRequestHeader("Accept", "text/html, application/xhtml+xml, */*");
                request.addRequestHeader("Accept-Language", "en-US,en;q=0.7,he;q=0.3");
                request.addRequestHeader("Referer", newUrl);


                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);

            } catch (Exception e) {
                LogUtils.e(e.toString());
            }


        }
    };

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url,
                                  String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }

        //监听加载进度
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

        }

        // The three openFileChooser overloads are not overrides; they store the single-Uri
        // callback and open the same photo chooser as onShowFileChooser.
        public void openFileChooser(ValueCallback<Uri> uploadFile) {

            mUploadCallbackBelow = uploadFile;
            takePhoto();
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            mUploadCallbackBelow = valueCallback;
            takePhoto();
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            mUploadCallbackBelow = uploadFile;
            uploadMessage = uploadFile;
            takePhoto();
        }

        // 在Android 5.0+ 调用这个方法
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true takes ownership of filePathCallback; the result is delivered later
            // from h5OpenCameraLauncher.
            mUploadCallbackAboveL = filePathCallback;
            takePhoto();
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            // The new WebView is never attached to the layout; it only catches the popup's first
            // navigation and redirects it into mWebView, so window.open loads replace the current
            // page.
            WebView newWebView = new WebView(view.getContext());

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    mWebView.post(() -> mWebView.loadUrl(url));

                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();


            return true;
        }
    };


    private String myGuessFileName(String url, String contentDisposition, String mimeType) {
        String urlName = url.substring(url.indexOf("?") + 1);
        Map<String, String> split;
        try {
            split = split(urlName);
        } catch (Exception e) {
            return UtilTools.guessFileName(url, contentDisposition, mimeType);
        }
        if (split.containsKey("url")) {
            String fileUrl = split.get("url");
            if (fileUrl != null && fileUrl.contains("/")) {
                String[] segments = fileUrl.split("/");
                return segments[segments.length - 1];
            }

        }

        // An empty result tells the download listener to fall back to URLUtil.guessFileName.
        return "";
    }

    /**
     * Only pairs with exactly one "=" are kept: in a=1&b&c=2=3 only a=1 survives. Values are not
     * URL-decoded, and a repeated key keeps its last value.
     */
    public static Map<String, String> split(String urlparam) {
        Map<String, String> map = new HashMap<String, String>();
        String[] sets = urlparam.split("&");
        for (String str : sets) {
            String[] kv = str.split("=");
            if (kv.length == 2) {
                map.put(kv[0], kv[1]);
            }
        }
        return map;
    }

    /**
     * Camera output target created in takePhoto; it is delivered to the page when the camera
     * returns RESULT_OK without data.
     */
    private Uri imageUri;

    private void takePhoto() {
        if (getPackageName().contains(ProjectPackageName.ZNYW_CD.getPackageName()) || getPackageName().contains(ProjectPackageName.ZNYW_CD_test.getPackageName())) {
            takePhoto("aa");
        } else {
            takePhoto("aa");

        }


    }


    void takePhoto(String fileName) {
        String saveDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;

        // The name uses the 12-hour hh field, so the timestamp carries no AM/PM marker.
        File saveFile = new File(saveDir, "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg");

        imageUri = Uri.fromFile(saveFile);

        //下面这句指定调用相机拍照后的照片存储的路径
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);


        // The chooser offers the gallery pick (multiple selection allowed) as the main option,
        // with the camera intent added as an extra initial option.
        Intent intent = new Intent("android.intent.action.PICK", android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);


        Intent chooserIntent = Intent.createChooser(intent, "选择获取图片的方式");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takeIntent});
        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        h5OpenCameraLauncher.launch(chooserIntent);


    }


    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Override configurations are ignored on API 25 and below and applied normally above it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Bundled error page; refreshPage treats a failingUrl equal to this value like no failure and
     * reloads mUrl.
     */
    private final String h5ErrorPage = "file:///android_asset/index.html";
    private String failingUrl = "";

    /**
     * Handles the main WebView's loading: swaps in a local jquery.js, reports deferred
     * bundle-update results, hands non-http links to other apps and falls back to local pages on
     * load errors.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {

        //用assets中的jquery.js替换页面请求的jquery
        private WebResourceResponse editResponse() {
            try {
                // The stream is opened from the assets; if that fails, null lets the WebView fetch
                // the original request normally.
                return new WebResourceResponse("application/x-javascript", "utf-8", getAssets().open("jquery.js"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            WebResourceResponse webResourceResponse;
            // Any URL containing "jquery" anywhere, not only the library file, is answered with
            // the local asset.
            if (!TextUtils.isEmpty(url) && url.contains("jquery")) {
                webResourceResponse = editResponse();
            } else {
                webResourceResponse = super.shouldInterceptRequest(view, request);
            }
            return webResourceResponse;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Sends a pending bundle-update result once the new page has finished loading, then
            // clears it so later page loads do not repeat it.
            if (h5UpdatedVersion != null) {
                notifyH5UpdateResult(h5UpdatedVersion, true);
                h5UpdatedVersion = null;
            }


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                // https also starts with "http", so both stay in the WebView; schemes such as tel:
                // or mailto: go to an external app via ACTION_VIEW, and a failure to start one is
                // swallowed while the load is still cancelled.
                if (!url.startsWith("http")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Remembered so refreshPage can retry the page that failed.
            MainActivity.this.failingUrl = failingUrl;
            view.stopLoading();
            // A failure loading the downloaded bundle falls back to the bundled copy and clears
            // distH5Url, so the next start in initData also uses the bundled page.
            if (failingUrl.contains("files/dist/index.html")) {
                mWebView.loadUrl("file:///android_asset/www/dist/index.html");
                SPUtils.getInstance().put("distH5Url", "");
            } else {
                handler.sendEmptyMessageDelayed(what_error_page, 400);
                ToastUtils.showLong(failingUrl);
            }


        }


    };

    @Override
    protected void onDestroy() {

        // The WebView is destroyed before super.onDestroy; location is released afterwards.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
        destroyLocation();

    }

    // Backbutton listener
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the WebView history; the activity only handles back when there is
            // no history left.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        javaScriptInterface.resume();
        // With consent given and any active connection, the page is told WIFI and the offline view
        // is hidden, whatever the actual connection type.
        if (App.app.isUserAgreePrivacy() && isNetworkConnected()) {
            network(NetType.WIFI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();// 暂停
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        if (App.app.isUserAgreePrivacy() && jPluginPlatformInterface != null) {
            jPluginPlatformInterface.onStop(MainActivity.this);
        }

    }

    /**
     * Opens a generic content chooser with FILE_CHOOSER_RESULT_CODE; its result reaches the
     * chooseBelow or chooseAbove branch in onActivityResult.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "上传文件"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            LogUtils.d("onActivityResult", intent.toString());
        }

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, intent);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, intent);
            } else {
                LogUtils.e("发生错误:", "发生错误");
            }
        }


        // Scan results from both request codes are parsed by the scanner library and passed to the
        // page through locationCallback.
        if ((requestCode == ZXING_QR_CODE || requestCode == 1002) && intent != null) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);
            locationCallback(result.getContents());
        }

        // Returning with request code 22 resumes background-location access.
        if (requestCode == 22) {
            accessBackgroundLocation();

        }

        if (requestCode == neverShowAgainPermissionRequestCode) {

            // After the app settings screen, startLocation is retried in preference to
            // openQrActivity when both are pending.
            if (actionList.contains("startLocation")) {
                accessBackgroundLocation();
            } else {
                if (actionList.contains("openQrActivity")) {
                    planOpenQrActivity();
                }
            }

        }


    }

    /**
     * Camera results arrive without data and deliver imageUri; picks go through
     * onActivityResultAboveL; cancel delivers null. The callback is always cleared so a later
     * chooser can register a new one.
     */
    private void chooseAbove(int resultCode, Intent intent) {
        if (RESULT_OK == resultCode) {
            if (intent != null) {
                onActivityResultAboveL(intent);
            } else {
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * Single-Uri counterpart of chooseAbove: picked Uri, imageUri for camera, or null. It always
     * clears mUploadCallbackBelow afterwards.
     */
    private void chooseBelow(int resultCode, Intent intent) {
        LogUtils.e("DevK", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            if (intent != null) {
                Uri result = intent.getData();//获取系统返回的照片的Uri
                if (result != null) {
                    Log.e("DevK", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    private void updatePhotos() {
        // 该广播即使多发（即选取照片成功时也发送）也没有关系，只是唤醒系统刷新媒体文件
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Asks the media scanner to index the file at imageUri so a new camera photo shows up in
        // the gallery.
        intent.setData(imageUri);
        sendBroadcast(intent);


    }


    /**
     * Collects every Uri from ClipData for multiple selection. When the intent also carries a
     * single data Uri, that Uri replaces the ClipData list, so a selection of three files that
     * also sets data delivers one.
     */
    private void onActivityResultAboveL(Intent intent) {
        Uri[] results = null;
        if (intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Null results tell the WebView the selection is empty; the callback is then dropped.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }


    private void myRequestPermission() {
        List<String> permissions = new ArrayList<>(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CHANGE_WIFI_STATE, ACCESS_LOCATION_EXTRA_COMMANDS, CALL_PHONE));
        // On API 33 and above the media read permissions and notification permission are added to
        // the storage, camera, location, Wi-Fi and phone set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(READ_MEDIA_IMAGES);
            permissions.add(READ_MEDIA_VIDEO);
            permissions.add(POST_NOTIFICATIONS);
        }
        // 申请权限
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[]{}), 1);
    }

    private void showToast(String name) {
        Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
    }


    public void updateApk(String url) {
        downloadingDialog = DialogUtil.downloadingDialog(MainActivity.this);
        // Downloads the APK through OkHttp and installs it when done, with progress shown in
        // downloadingDialog.
        new AppUpdater.Builder(this).setUrl(url).setFilename("xintongyun.apk").setInstallApk(true).build()
                .setHttpManager(OkHttpManager.getInstance()).setUpdateCallback(new UpdateCallback() {

            @Override
            public void onDownloading(boolean isDownloading) {
                // Starting an update while one is already downloading only shows a toast.
                if (isDownloading) showToast("已经在下载中,请勿重复下载。");
            }

            @Override
            public void onStart(String url) {
                downloadingDialog.setProgress(0);
            }

            @Override
            public void onProgress(long progress, long total, boolean isChanged) {

                if (isChanged) {
                    // Progress is converted to a whole percent: 512 of 2048 bytes gives 0.25 × 100
                    // = 25.
                    int percent = Math.round(progress * 1.0f / total * 100);
                    downloadingDialog.setProgress(percent);
                }
            }

            @Override
            public void onFinish(File file) {
                downloadingDialog.dismiss();
                // Clearing distH5Url makes the next start ignore any downloaded page bundle and
                // use the bundled or test-server page.
                SPUtils.getInstance().put("distH5Url","");
            }

            @Override
            public void onError(Exception e) {
                showToast("下载出错");
                downloadingDialog.dismiss();
            }

            @Override
            public void onCancel() {

            }
        }).start();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The three lists are rebuilt from this result only. Granted permissions, denials with
        // "don't ask again" (no rationale to show) and plain denials are sorted into separate
        // lists.
        grantedPermissions.clear();
        neverShowAgainPermissions.clear();
        showAgainPermissions.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.addPermission(grantedPermissions, permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                PermissionUtils.addPermission(neverShowAgainPermissions, permissions[i]);
            } else {
                PermissionUtils.addPermission(showAgainPermissions, permissions[i]);
            }
        }
        // Plain denials are handled first with a retry dialog that re-requests only those
        // permissions. Permanent denials get a dialog linking to app settings. Only when nothing
        // was denied do the pending actions run.
        if (showAgainPermissions.size() > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("提示").setMessage("启用该服务来帮助您获得位置、物料、上传帮助详细信息，需要以下必要权限，请同意" + PermissionUtils.convert2PermissionDesc(showAgainPermissions)).setPositiveButton("再试一次", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    String[] permissions = showAgainPermissions.toArray(new String[showAgainPermissions.size()]);
                    ActivityCompat.requestPermissions(MainActivity.this, permissions, 1);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling either dialog navigates the WebView one page back.
                    mWebView.goBack();
                }
            });
            mDialog = dialog.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else if (neverShowAgainPermissions.size() > 0) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("提示").setMessage("启用该服务来帮助您获得位置、物料、上传帮助详细信息，需要以下必要权限,如下" + PermissionUtils.convert2PermissionDesc(neverShowAgainPermissions)).setPositiveButton("去手动设置权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    PermissionUtil.gotoPermission(MainActivity.this, neverShowAgainPermissionRequestCode);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mWebView.goBack();
                }
            });
            mDialog = dialog.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();

        } else {
            // startLocation, openQrActivity and calendarCall are actions queued before the
            // request. The camera action runs only for the camera request code, and calendarCall
            // only for code 13, after which it is cleared so it runs once.
            if (actionList.contains("startLocation")) {
                accessBackgroundLocation();
            }

            if (requestCode == XtyConfig.request_camera_permission_code) {
                if (actionList.contains("openQrActivity")) {
                    openQrActivity();
                }
            }
            if (requestCode == 13 && calendarCall != null) {
                calendarCall.run();
                calendarCall = null;
            }

            // Also starts the consent-gated services after every fully granted request once
            // privacy has been accepted.
            if (App.app.isUserAgreePrivacy()) afterUserAgreePolicy();
        }


    }


    /**
     * Starts the services that must wait for privacy consent: the app-level setup, location and
     * network monitoring.
     */
    private void afterUserAgreePolicy() {
        App.app.afterUserAgreePolicy();
        initLocation();
        initNetworkManager();
    }

    /**
     * Turns a content Uri into a file Uri by reading the media DATA column. Any other scheme, a
     * missing path or a query failure returns the parsed input unchanged.
     */
    public static Uri getPath(Context context, String uri) {
        Uri parsedUri = Uri.parse(uri);
        if ("content".equalsIgnoreCase(parsedUri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(parsedUri, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String path = cursor.getString(column_index);
                    cursor.close();
                    if (path != null) {
                        return Uri.fromFile(new File(path));
                    }
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return parsedUri;
    }

    private void showSetUrlView(boolean isShow) {
    }


    @Override
    public void onStatusBarListener(String color) {
        // Called from the JavaScript interface, so the colour change is moved onto the UI thread.
        runOnUiThread(() -> MainActivity.this.setStatusBarColor(color));
    }

    public void openQrActivity() {
        // The result comes back in onActivityResult under ZXING_QR_CODE.
        new IntentIntegrator(MainActivity.this).setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES).setCameraId(0)  // 0 表示后置摄像头，1 表示前置摄像头
                .setBeepEnabled(false) // 设置扫描时的提示音，false为关闭
                .setCaptureActivity(QRActivity.class).setRequestCode(ZXING_QR_CODE).initiateScan();
    }


    /**
     * With no pending action, an explanation dialog appears first and the camera request is made
     * when it is dismissed. Otherwise the request is made at once. Either way actionList then
     * holds only openQrActivity, which the permission result uses to start the scanner.
     */
    public void planOpenQrActivity() {
        if (actionList.size() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("温馨提示").setMessage("启用后帮助您获得位置、发票识别、上传物料信息，需要您开启位置、相机、媒体和文件的权限" + PermissionUtils.convert2PermissionDesc(neverShowAgainPermissions)).setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cameraPermission();
                    actionList.clear();
                    actionList.add("openQrActivity");

                }
            });

            mDialog = dialog.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();


        } else {
            cameraPermission();
            actionList.clear();
            actionList.add("openQrActivity");
        }


    }

    public void cameraPermission() {
        String[] permissions = {CAMERA};
        // The request code matches the check in onRequestPermissionsResult that opens the scanner
        // once CAMERA is granted.
        ActivityCompat.requestPermissions(MainActivity.this, permissions, XtyConfig.request_camera_permission_code);
    }


    @Override
    public void locationCallback(String jsonString) {
        // JSONObject.quote escapes the text after it has been wrapped in double quotes, so for abc
        // the page runs locationCallback("\"abc\"") and receives "abc" including its quotes.
        mWebView.post(() -> mWebView.evaluateJavascript("locationCallback(" + org.json.JSONObject.quote("\"" + jsonString + "\"") + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        }));
    }

    /**
     * 高德定位
     */
    @Override
    public void gaodeLocationCallback(String jsonString) {
        // The JSON text is inserted as-is between '" and "'; for {"a":1} the script is
        // gaodeLocationCallback('"{"a":1}"').
        mWebView.post(() -> mWebView.evaluateJavascript("gaodeLocationCallback('\"" + jsonString + "\"')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        }));
    }

    @Override
    public void originLocationCallback(String jsonString) {
        mWebView.post(() -> mWebView.evaluateJavascript("originLocationCallback('\"" + jsonString + "\"')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        }));
    }


    /**
     * Maps the type to the label sent to the page; NONE is reported in lower case as "none", and
     * every label is wrapped in double quotes like the keyboard calls, e.g.
     * networkState('"WIFI"').
     */
    private void tellJsNetWorkState(NetType type) {
        String state = "";
        switch (type) {
            case AUTO:
                state = "AUTO";
                break;
            case WIFI:
                state = "WIFI";
                break;
            case CMNET:
                state = "CMNET";
                break;
            case CMWAP:
                state = "CMWAP";
                break;

            case NONE:
                state = "none";
                break;
        }
        String finalState = state;
        mWebView.post(() -> mWebView.evaluateJavascript("networkState('\"" + finalState + "\"')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        }));
    }


    /**
     * js calllback
     */
    @Override
    public void refreshPage() {
        // Reloads whatever last failed. When the failure was the error page itself, or nothing has
        // failed, the start URL mUrl is loaded instead.
        mWebView.post(() -> {
            if (failingUrl.equals(h5ErrorPage)) {
                mWebView.loadUrl(mUrl);
            } else if (failingUrl.length() == 0) {
                mWebView.loadUrl(mUrl);
            } else {
                mWebView.loadUrl(failingUrl);
            }

        });
    }

    @Override
    public void download(String url) {
        DownloadUtils.getInstance().downLoadFile(this, url);
    }


    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * 把蓝牙采集的数据发送给H5
     */
    public void sendBleData(BleBean bleBean) {
        // The page receives chCallback('<type>','<json>') with both values placed between single
        // quotes without escaping.
        String json = bleBean.getJson();
        mWebView.post(() -> {
            String format = "chCallback('" + bleBean.type + "','" + json + "');";
            mWebView.evaluateJavascript(format, value -> LogUtils.d("执行js成功：", value + ""));
        });
    }

    @Override
    public void startSUManagerPage(int position) {
        Intent intent = new Intent(this, ActivityBleCollect.class);
        // tabPosition selects the tab opened on the BLE collection screen; the collected data
        // returns through activityBleCollectLauncher.
        intent.putExtra("tabPosition", position);
        activityBleCollectLauncher.launch(intent);
    }

    @Override
    public void startTemManagerPage() {
        Intent temCollectIntent = new Intent(this, ActivityTemCollect.class);
        activityTempCollectLauncher.launch(temCollectIntent);
    }


    /**
     * Downloads a page bundle and unzips it; the page switches only when unZipCallback reports
     * success. A failed download clears distH5Url so the next start falls back.
     */
    public void updateH5(String url) {
        ToastUtils.showShort("开始下载...");
        splashViewModel.downFile(url, new com.prinorix.xintongyun.listener.DownloadListener() {
            @Override
            public void onStart() {
                LogUtils.d("onStart");
            }

            @Override
            public void onProgress(int progress) {
                LogUtils.d("onProgress");
            }

            @Override
            public void onFinish(String filePath) {
                splashViewModel.unZipDist(filePath);
            }

            @Override
            public void onFail(String errorInfo) {
                SPUtils.getInstance().put("distH5Url", "");
                LogUtils.d(errorInfo);

            }
        });
    }

    /**
     * 带版本号的 H5 安装包更新，更新完成后通过回调把刚安装的版本号传回给 H5
     *
     * @param url     下载地址
     * @param version 要更新到的版本号(也作为最后回传给 H5 的版本号)
     */
    public void updateH5WithVersion(String url, String version) {
        // Missing arguments are reported to the page as a failed update for the given version,
        // which may be null.
        if (url == null || url.length() == 0 || version == null || version.length() == 0) {
            LogUtils.d("updateH5WithVersion: 参数为空，忽略。url=" + url + ", version=" + version);
            notifyH5UpdateResult(version, false);
            return;
        }
        String localVersion = SPStaticUtils.getString("h5Version");
        // 本地 H5 包文件是否存在
        String distH5Url = SPUtils.getInstance().getString("distH5Url");
        boolean localH5Exist = false;
        if (distH5Url != null && distH5Url.length() > 0) {
            String[] urls = distH5Url.split("file://");
            if (urls.length == 2) {
                localH5Exist = new File(urls[1]).exists();
            }
        }
        // 版本号一致且本地包存在，无需重复下载
        if (version.equals(localVersion) && localH5Exist) {
            LogUtils.d("updateH5WithVersion: 已是最新版本且本地包存在，跳过下载。version=" + version);
            notifyH5UpdateResult(version, true);
            return;
        }
        ToastUtils.showShort("开始下载...");
        splashViewModel.downFile(url, new com.prinorix.xintongyun.listener.DownloadListener() {
            @Override
            public void onStart() {
                LogUtils.d("updateH5WithVersion onStart");
            }

            @Override
            public void onProgress(int progress) {
                LogUtils.d("updateH5WithVersion onProgress:" + progress);
            }

            // A successful unzip defers the success report until onPageFinished; failure is
            // reported at once.
            @Override
            public void onFinish(String filePath) {
                // on success the new bundle gets the result once it has loaded (onPageFinished)
                if (splashViewModel.unZipDistWithVersion(filePath, version)) h5UpdatedVersion = version;
                else notifyH5UpdateResult(version, false);
            }

            @Override
            public void onFail(String errorInfo) {
                SPUtils.getInstance().put("distH5Url", "");
                LogUtils.d("updateH5WithVersion onFail:" + errorInfo);
                notifyH5UpdateResult(version, false);
            }
        });
    }

    /**
     * Version awaiting a success report after the new bundle loads; volatile so a value written by
     * the download callback is seen when onPageFinished reads it.
     */
    private volatile String h5UpdatedVersion;

    /**
     * 把 H5 包更新结果回传给 H5
     */
    private void notifyH5UpdateResult(String version, boolean success) {
        if (mWebView == null) return;
        // For version 1.2.0 and success the script is onH5UpdateResult('1.2.0', true); a null
        // version appears as 'null'.
        String js = "onH5UpdateResult('" + version + "', " + (success ? "true" : "false") + ")";
        mWebView.post(() -> mWebView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                LogUtils.d("notifyH5UpdateResult 已回传: " + js);
            }
        }));
    }

    @Override
    public void reInvokeMsgCount(String url, boolean isNeedReInvokeMsgCount) {
        Intent intent = new Intent(this, MultiWebActivity.class);
        Bundle bundle = new Bundle();
        // A null URL is passed as an empty string; the page's message count is refreshed when
        // MultiWebActivity returns.
        if (url == null ) {
            url="";
        }
        bundle.putString("url", url);
        intent.putExtras(bundle);
        reInvokeMsgCountLauncher.launch(intent);

    }

    private String h5PageName;

    @Override
    public void h5LoadFinished() {
        // The stored page name from a push is opened once, after the page signals it has loaded,
        // and then cleared so later load signals do nothing.
        if (h5PageName != null && h5PageName.length() > 0) {
            LogUtils.d("MainActivity", "h5LoadFinished: 准备调用H5页面, h5PageName=" + h5PageName);
            LogUtils.d("MainActivity", "h5PageName类型: " + h5PageName.getClass().getName());
            LogUtils.d("MainActivity", "h5PageName长度: " + h5PageName.length());
            LogUtils.d("MainActivity", "h5PageName内容: " + h5PageName);
            JavaScriptInterface.openH5Page(h5PageName);
            LogUtils.d("MainActivity", "已调用 JavaScriptInterface.openH5Page()");
            h5PageName = "";
        }
    }


}
