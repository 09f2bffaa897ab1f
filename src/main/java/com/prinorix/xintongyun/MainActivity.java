/*
 * Hosts a hybrid web app in one WebView and connects it to native features: push deep links,
 * location, QR scanning, file and photo upload, downloads, APK and web-bundle updates, collection
 * screens and network-state reports. Startup works out the page URL, sets up the WebView and its
 * JavaScript bridge "Android", then loads the page. Native results go back to the page as
 * evaluateJavascript calls posted to the WebView. Features that need permissions record a pending
 * action in actionList, ask for the permissions, and resume from onRequestPermissionsResult or
 * onActivityResult.
 */
package com.prinorix.xintongyun;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPluginPlatformInterface;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.blankj.utilcode.util.CacheDiskUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.prinorix.xintongyun.activity.BaseActivity;
import com.prinorix.xintongyun.activity.ConfigUrlActivity;
import com.prinorix.xintongyun.activity.PDFActivity;
import com.prinorix.xintongyun.bean.Code;
import com.prinorix.xintongyun.bean.KtBaseResultBean;
import com.prinorix.xintongyun.config.ProjectPackageName;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.listener.DownFileListener;
import com.prinorix.xintongyun.listener.PrivacyViewOnclickListener;
import com.prinorix.xintongyun.listener.ReInvokeMsgCountListener;
import com.prinorix.xintongyun.listener.SetStatusBarColorListener;
import com.prinorix.xintongyun.listener.ZndjListener;
import com.prinorix.xintongyun.maplocation.AmapLocationListener;
import com.prinorix.xintongyun.networklibs.NetType;
import com.prinorix.xintongyun.networklibs.NetWork;
import com.prinorix.xintongyun.qrcode.QRActivity;
import com.prinorix.xintongyun.tools.UtilTools;
import com.prinorix.xintongyun.util.DialogUtil;
import com.prinorix.xintongyun.util.DownloadUtils;
import com.prinorix.xintongyun.util.DownloadingDialog;
import com.prinorix.xintongyun.util.EPSoftKeyBoardListener;
import com.prinorix.xintongyun.util.PermissionUtil;
import com.prinorix.xintongyun.util.PermissionUtils;
import com.prinorix.xintongyun.util.PositionDialog;
import com.prinorix.xintongyun.view.PrivacyView;
import com.prinorix.xintongyun.viewModel.SplashViewModel;
import com.prinorix.zndj.activity.ActivityBleCollect;
import com.prinorix.zndj.activity.ActivityTemCollect;
import com.prinorix.zndj.bean.BleBean;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.UpdateConfig;
import com.king.app.updater.callback.UpdateCallback;
import com.king.app.updater.http.OkHttpManager;
import com.lxj.xpopup.XPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as every listener of the JavaScript bridge (status bar colour, location results,
 * downloads, collection screens, message-count pages), so calls from the page reach the overrides
 * below through JavaScriptInterface.
 */
public class MainActivity extends BaseActivity implements SetStatusBarColorListener, AmapLocationListener.MyLocationListener, JsCallBackListener, DownFileListener, ZndjListener, ReInvokeMsgCountListener {
    /**
     * Progress dialog for APK downloads; each updateApk call creates a new one, and it is
     * dismissed on finish or on error.
     */
    private DownloadingDialog downloadingDialog;
    /**
     * Null until initLocation builds a client, and set back to null by destroyLocation, which is
     * why accessBackgroundLocation checks it before starting.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Bundled fallback page that handler loads after a page load error; refreshPage does not count
     * it as a real failing URL and reloads mUrl instead.
     */
    private final String h5ErrorPage = "file:///android_asset/index.html";
    /**
     * Last URL reported by onReceivedError; empty until the first failure, and read by refreshPage
     * to retry the page that failed.
     */
    private String failingUrl = "";
    private View noNetView, setUrlView;
    /**
     * Shared by both choosers (takePhoto and openImageChooserActivity); onActivityResult tells the
     * two flows apart by which upload callback is non-null.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 0;
    public static final int ZXING_QR_CODE = 1001;
    private JPluginPlatformInterface jPluginPlatformInterface;
    /**
     * Target file for a camera capture, set by takePhoto; the page receives it when the chooser
     * returns without an Intent, and updatePhotos scans it into the gallery.
     */
    private Uri imageUri;
    /**
     * Used only for the delayed no-network check in network(); its tasks run on the timer's own
     * thread, hence the runOnUiThread hop there.
     */
    private Timer timer;
    public String name;
    public ValueCallback<Uri> uploadMessage;
    public ValueCallback<Uri[]> uploadMessageAboveL;

    @BindView(R.id.register_id)
    TextView register_id;
    /**
     * Static, so a forwardUrl from a push notification, or a start URL already worked out,
     * outlives this activity instance and is reused by later instances and by refreshPage;
     * initData only recomputes it when it is empty.
     */
    private static String mUrl = "";
    /**
     * Request code for the system permission settings screen; when the user comes back,
     * onActivityResult retries whichever action is still pending.
     */
    private final static int neverShowAgainPermissionRequestCode = 66;
    private AlertDialog mDialog;
    /**
     * Any message, whatever its what value, replaces the current page with the bundled error page;
     * onReceivedError sends one with a 400 ms delay.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mWebView.loadUrl(h5ErrorPage);
            return false;
        }
    });

    private SplashViewModel splashViewModel;
    private JavaScriptInterface javaScriptInterface;

    @BindView(R.id.webView)
    WebView mWebView;

    /**
     * Latest network type seen by network(). The delayed NONE check reads it, so a later WIFI or
     * mobile event stops the no-network view from appearing. Null until the first callback.
     */
    NetType type;

    /**
     * Two specific package builds get a black status bar and every other build uses
     * colorStatusBar. Both keep a white navigation bar, light status-bar text and
     * fitsSystemWindows, so content is not drawn under the bars.
     */
    @Override
    protected void initImmersionBar() {
        if (getPackageName().equals(ProjectPackageName.gangCaiHao.getPackageName()) ||
                getPackageName().equals(ProjectPackageName.jianLongYunCai.getPackageName())) {
            ImmersionBar.with(this).navigationBarColor(R.color.white)
                    .fitsSystemWindows(true)
                    .statusBarColor(R.color.black)//状态栏主题
                    .statusBarDarkFont(false)
                    .init();
        } else {
            ImmersionBar.with(this).navigationBarColor(R.color.white)
                    .fitsSystemWindows(true)
                    .statusBarColor(R.color.colorStatusBar)//状态栏主题
                    .statusBarDarkFont(false)
                    .init();
        }
    }

    /**
     * Works out the start URL and loads it, and the order matters. Cookies are written before the
     * first load so the page sees them. Launchers are registered during creation, as the Activity
     * Result API requires. initWebView must come before loadUrl and isNeedClearCache, because both
     * use the configured WebView.
     */
    @Override
    protected void initData() {
        super.initData();
        ButterKnife.bind(this);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
                bundle.getString("cn.jpush.android.ALERT");
                // A push notification can carry a JSON extra whose forwardUrl becomes the start
                // page; malformed JSON or a missing key is only logged and leaves mUrl unchanged.
                String extraString = bundle.getString("cn.jpush.android.EXTRA");
                if (extraString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(extraString);
                        mUrl = jsonObject.getString("forwardUrl");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setAppInfoCookies(this);
        initLauncher();
        initWebView();
        isNeedClearCache();
        initLocation();
        // Fallback chain when no forwardUrl was set: the downloaded bundle URL in distH5Url, else
        // a test_server_url longer than five characters, else the bundled asset page. For example,
        // a stored test URL of three characters is ignored and the asset page loads.
        if (null == mUrl || mUrl.length() == 0) {
            String h5Url = SPUtils.getInstance().getString("distH5Url");
            if (null == h5Url || h5Url.length() <= 0) {
                mUrl = "file:///android_asset/www/dist/index.html";
                String cacheUrl = SPStaticUtils.getString("test_server_url");
                if (null != cacheUrl && cacheUrl.length() > 5) {
                    mUrl = cacheUrl;
                }
            } else {
                mUrl = h5Url;
            }
        }
        mWebView.loadUrl(mUrl);

        // network() schedules its delayed no-network check on this timer, so the timer has to
        // exist before the first NONE callback arrives.
        timer = new Timer();
        splashViewModel = new ViewModelProvider(
                this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(App.app)
        ).get(SplashViewModel.class);
        // The fetched version arrives through newVersionLiveData; observing after the call still
        // gets it, because LiveData hands its latest value to new active observers.
        splashViewModel.getNewVersion();
        splashViewModel.newVersionLiveData.observe(this, (newVersion) -> {
            //每次进activity都要从网络上拉取最新的版本号，如果一致，就不动，
            // 如果和本地上一次拉取的版本号不一致就清缓存重新拉取
            String localVersion = SPStaticUtils.getString("localVersion");
            // A missing stored version counts as changed, so the first run always clears the
            // WebView and disk caches, reloads, and stores the fetched version.
            if (null == localVersion || localVersion.length() == 0 || !localVersion.equals(newVersion)) {
                mWebView.clearCache(true);
                CacheDiskUtils.getInstance().clear();
                mWebView.reload();
                SPStaticUtils.put("localVersion", newVersion);
            }
        });
        //初始化极光plugin接口
        jPluginPlatformInterface = new JPluginPlatformInterface(this);

    }

    /**
     * Writes three cookies through UtilTools.syncCookie: a platform marker, the push registration
     * ID and a fixed app version of 2.0, so page requests can recognise the native shell.
     */
    private void setAppInfoCookies(Context context) {
        ArrayList<String> cookielist = new ArrayList<String>();
        String registrationID = UtilTools.getRegistrationID(context);
        Log.e("极光的唯一ID", registrationID);
        cookielist.add("site=android"); // 原生平台写入标识
        cookielist.add("registrationID=" + registrationID);
        Log.e("开始写入cookie", registrationID);
        cookielist.add("AppVersion=" + "2.0"); // 写入APP版本号
        UtilTools.syncCookie(context, "com.", cookielist);
    }

    @Override
    protected void onStart() {
        super.onStart();
        jPluginPlatformInterface.onStart(this);
    }

    /**
     * Compares the installed versionName with the one stored at the last launch. On a mismatch,
     * including the first launch when nothing is stored, it clears the WebView and disk caches and
     * stores the new name, so pages cached before an app upgrade are not served.
     */
    private void isNeedClearCache() {
        String currentVersionName = UtilTools.getVersionName(this);
        String versionName = SPStaticUtils.getString("versionName");
        if (!currentVersionName.equals(versionName)) {
            mWebView.clearCache(true);
            CacheDiskUtils.getInstance().clear();
        }
        if (!currentVersionName.equals(versionName)) {
            SPStaticUtils.put("versionName", currentVersionName);
        }
    }

    /**
     * Picks the first-run gate by package: one build shows the privacy dialog until the user has
     * agreed once, another asks for all runtime permissions at once. The test uses contains, so
     * any package name that includes the configured one matches.
     */
    @Override
    protected void initView() {
        super.initView();
        noNetView = findViewById(R.id.no_net);
        setUrlView = findViewById(R.id.set_url);
        if (getPackageName().contains(ProjectPackageName.xinTongYun.getPackageName())) {
            boolean isAgreePrivacy = SPUtils.getInstance().getBoolean("isAgreePrivacyKey");
            if (!isAgreePrivacy) {
                showPrivacyView();
            }
        } else if (getPackageName().contains(ProjectPackageName.zhiNengDianJian.getPackageName())) {
            myRequestPermission();
        }

        showRegisterID();
    }

    private void showRegisterID() {
        String registrationID = SPStaticUtils.getString("registrationId");

    }

    /**
     * The popup cannot be closed with back or by touching outside, so the user must agree or
     * disagree. Agreeing stores isAgreePrivacyKey, which initView checks next time; disagreeing
     * closes every activity through AppManager.
     */
    private void showPrivacyView() {
        PrivacyView privacyView = new PrivacyView(this);
        privacyView.setPrivacyViewOnclickListener(new PrivacyViewOnclickListener() {
            @Override
            public void onAgreeClickListener() {
                SPUtils.getInstance().put("isAgreePrivacyKey", true);
                privacyView.dismiss();
            }

            @Override
            public void onDisAgreeClickListener() {
                AppManager.getInstance().removeAllActivity();
            }

            @Override
            public void onServiceAgreementClickListener() {
                openPdf("http://img.files.example/app-admin/20211209/1440073363f5c9.pdf");
            }

            @Override
            public void onPrivacyAgreementClickListener() {
                openPdf("http://img.files.example/app-admin/20211209/143747805889f4.pdf");
            }
        });
        XPopup.setShadowBgColor(Color.parseColor("#7F000000"));
        new XPopup.Builder(this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .asCustom(privacyView).show();
    }

    /**
     * Opens PDFActivity with the document address in the url extra.
     */
    private void openPdfActivity(String url) {
        Intent intent = new Intent(this, PDFActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Observes splashViewModel.unZipCallback, so it relies on initData having created the view
     * model already.
     */
    @Override
    protected void setListener() {
        setUrlView.setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, ConfigUrlActivity.class);
            startActivity(intent);
        });
        //监听系统键盘弹起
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
        //在线升级
        splashViewModel.unZipCallback.observe(this, new Observer<KtBaseResultBean>() {
            @Override
            public void onChanged(KtBaseResultBean ktBaseResultBean) {
                // On success the result's msg holds the URL of the newly unzipped web bundle,
                // which replaces the current page.
                if (!ktBaseResultBean.getCode().equals(Code.Sucess)) {

                } else {
                    ToastUtils.showShort("页面更新成功");
                    String distUrl = ktBaseResultBean.getMsg();
                    mWebView.loadUrl(distUrl);
                }
            }
        });
    }

    /**
     * Posting to the WebView keeps evaluateJavascript on the UI thread. The height is wrapped in
     * both quote kinds: a height of 300 produces keyBoardShow('"300"'), so the page gets the text
     * "300" with its double quotes. The script's return value is ignored.
     */
    private void keyBoardShow(int height) {
        mWebView.post(() -> {
            mWebView.evaluateJavascript("keyBoardShow('\"" + height + "\"')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        });
    }

    /**
     * Same protocol as keyBoardShow, calling the page's keyBoardHide with the quoted height.
     */
    private void keyBoardHide(int height) {
        mWebView.post(() -> {
            mWebView.evaluateJavascript("keyBoardHide('\"" + height + "\"')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        });
    }

    /**
     * Called on network changes, possibly off the main thread. View changes go through
     * runOnUiThread, and the page is told through tellJsNetWorkState, which posts to the WebView.
     */
    @Override
    @NetWork(netType = NetType.AUTO)
    public void network(NetType netType) {
        // 网络状态的改变时回调-子线程更新需要主动切换主线程
        switch (netType) {
            case NONE:// 无网络
                type = NetType.NONE;
                tellJsNetWorkState(type);
                // The no-network view appears only if the type is still NONE three seconds later,
                // so a short drop followed by a WIFI or mobile event shows nothing; the page hears
                // about the loss at once.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (type == NetType.NONE) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showNoNetView(true);
                                    showSetUrlView(true);
                                }
                            });
                        }
                    }
                }, 3000L);
                break;
            case WIFI:// wifi网络
                type = NetType.WIFI;
                showNoNetView(false);
                showSetUrlView(false);
                tellJsNetWorkState(type);
                break;
            // Both mobile types are stored as CMWAP, so tellJsNetWorkState reports CMWAP even when
            // CMNET arrived.
            case CMWAP:
            case CMNET:
                type = NetType.CMWAP;
                showNoNetView(false);
                showSetUrlView(false);
                tellJsNetWorkState(type);
                break;
            // AUTO leaves the stored type unchanged and just reports the last known one again.
            case AUTO:
                tellJsNetWorkState(type);
                break;
        }
    }

    private void showSetUrlView(boolean showSetUrlView) {
    }

    /**
     * Hiding the view also makes the WebView visible; showing it leaves the WebView's visibility
     * as it was.
     */
    public void showNoNetView(boolean showNoNet) {
        if (showNoNet) {
            noNetView.setVisibility(View.VISIBLE);
        } else {
            noNetView.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns on JavaScript, DOM storage and popup windows, and allows file and content access.
     * Cross-origin access from file URLs is blocked, and so is any HTTP content mixed into HTTPS
     * pages.
     */
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBlockNetworkImage(false);
        //启用js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        // Multiple-window support is what sends window.open and target=_blank through
        // onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不加载缓存内容
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setDownloadListener(mDownloadListener);
        // The bridge gets this activity both as its context and as every listener, so page calls
        // land in the overrides further down; page scripts see it under the name Android.
        javaScriptInterface = new JavaScriptInterface(this, mWebView, this);
        javaScriptInterface.setStatusBarColorListener(this);
        javaScriptInterface.setJsCallBackListener(this);
        javaScriptInterface.setDownFileListener(this);
        javaScriptInterface.setReInvokeMsgCountListener(this);
        javaScriptInterface.setOpenPdfListener(this);
        //调用javascript
        mWebView.addJavascriptInterface(javaScriptInterface, "Android");
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null); //硬件加速器
        // This replaces the LOAD_NO_CACHE mode set earlier, so in the end cached content is used
        // when present and the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Builds the location client only for the exact xinTongYun package and only after privacy
     * consent. Any existing client is destroyed first, so a repeat call from afterUserAgreePolicy
     * does not leave a second client running. The client is set up for a single fix but is not
     * started here; accessBackgroundLocation starts it.
     */
    private void initLocation() {
        if (getPackageName().equals(ProjectPackageName.xinTongYun.getPackageName())) {
            if (App.app.isUserAgreePrivacy()) {
                //在当前的Activity中初始化高德定位
                destroyLocation();
                mLocationClient = new AMapLocationClient(getApplicationContext());
                //定位的回调
                AmapLocationListener locationListener = new AmapLocationListener(this);
                //设置定位的监听
                mLocationClient.setLocationListener(locationListener);
                //初始化定位的option设置
                mLocationOption = new AMapLocationClientOption();
                //单次定位
                mLocationOption.setOnceLocation(true);
                mLocationClient.setLocationOption(mLocationOption);
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            }
        }
    }

    /**
     * Nulling both fields lets initLocation rebuild from scratch and makes
     * accessBackgroundLocation skip a destroyed client.
     */
    private void destroyLocation() {
        if (mLocationClient != null) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;

        }
    }

    /**
     * Hands downloads started by the page to the system DownloadManager, which saves to the public
     * Downloads folder and shows a notification when done.
     */
    private final DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            try {
                DownloadManager down = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true);
                request.setVisibleInDownloadsUi(true);
                // The https-to-http copy is used for the file-name guess, the cookie lookup and
                // the Referer header; the request itself still targets the original url.
                String httpUrl = url.replace("https", "http");
                //mimeType 下载文件的类型
                request.setMimeType(mimeType);
                String fileName = myGuessFileName(httpUrl, contentDisposition, mimeType);
                String webFileName = URLUtil.guessFileName(httpUrl, contentDisposition, mimeType);
                // The name from the query parameter wins; otherwise URLUtil's guess is used, and
                // if both are empty the download is dropped without any message.
                if (fileName.length() == 0) {
                    if (webFileName.length() != 0) {
                        fileName = webFileName;
                    } else {
                        return;
                    }
                }
                //添加一个下载任务
                String cookies = CookieManager.getInstance().getCookie(httpUrl);
                request.addRequestHeader("Cookie", cookies);
                request.addRequestHeader("User-Agent", mWebView.getSettings().getUserAgentString());
                request.addRequestHeader("Accept", "text/html, application/xhtml+xml, */*");
                request.addRequestHeader("Accept-Language", "en-US,en;q=0.7,he;q=0.3");
                request.addRequestHeader("Referer", httpUrl);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                down.enqueue(request);
                MainActivity.this.runOnUiThread(() -> ToastUtils.showLong("正在后台下载附件，请下拉打开通知栏查看"));
            } catch (Exception e) {
                LogUtils.e(e.toString());
            }
        }
    };

    /**
     * 解析URL地址终获取文件名称
     *
     * @param url
     * @param contentDisposition 包含文件名
     * @param mimeType           文件类型
     * @return 文件名
     */
    private String myGuessFileName(String url, String contentDisposition, String mimeType) {
        // Takes the file name from a url query parameter: for a query such as
        // url=dir/sub/report.pdf&t=1 it returns report.pdf. It returns an empty string when there
        // is no url parameter or its value has no slash, and the caller then falls back. Without a
        // question mark the whole string is parsed as the query, because indexOf returns -1 and
        // substring(0) keeps everything.
        String fileName = "";
        Map<String, String> mapRequest;
        String paramstr = url.substring(url.indexOf("?") + 1);
        try {
            mapRequest = split(paramstr);
        } catch (Exception e) {
            return URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
        if (mapRequest.containsKey("url")) {
            String urlIntactStr = mapRequest.get("url");
            if (urlIntactStr != null && urlIntactStr.contains("/")) {
                String[] urlIntactStrArray = urlIntactStr.split("/");
                fileName = urlIntactStrArray[urlIntactStrArray.length - 1];
            }
        }
        return fileName;
    }

    /**
     * 将url参数转换成map
     *
     * @param param aa=11&bb=22&cc=33
     * @return
     */
    public static Map<String, String> split(String param) {

        // Pairs that do not split into exactly two parts are skipped: for a=1&b&c=x=y only a maps
        // to 1, since b has one part and c=x=y has three. A pair like a= is dropped too, because
        // String.split removes the trailing empty string. Later duplicates overwrite earlier ones,
        // and values are not URL-decoded.
        Map<String, String> map = new HashMap<>();

        String[] pairs = param.split("&");
        for (String p : pairs) {
            String[] keyValue = p.split("=");
            if (keyValue.length != 2) {
                continue;
            }
            map.put(keyValue[0], keyValue[1]);
        }
        return map;

    }

    /**
     * Mostly keeps the default behaviour; its own work is routing file-chooser requests and
     * sending popup windows into the main WebView.
     */
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            return super.onJsAlert(webView, url, message, jsResult);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
        }

        // These openFileChooser overloads are not overrides; older WebView versions find them by
        // name, while newer ones call onShowFileChooser.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadCallbackBelow = uploadMsg;
            openImageChooserActivity();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            openImageChooserActivity();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadCallbackBelow = uploadMsg;
            uploadMessage = uploadMsg;
            openImageChooserActivity();
        }

        // Returning true tells the WebView that filePathCallback will later receive exactly one
        // value; chooseAbove or onActivityResultAboveL delivers it and clears the field.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            mUploadCallbackAboveL = filePathCallback;
            takePhoto();
            return true;
        }

        // The popup WebView never shows anything. It only takes the new window's first navigation,
        // cancels it and loads it in the main WebView instead. Handing the popup over through
        // WebViewTransport and sendToTarget is what lets the WebView go ahead with the window.
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            //创建一个新的webview
            WebView mWebviewPop = new WebView(view.getContext());
            mWebviewPop.setWebViewClient(new WebViewClient() {
                //将WebViewPop的url在Mainwebview中进行加载
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    MainActivity.this.mWebView.post(() -> MainActivity.this.mWebView.loadUrl(url));
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    };

    /**
     * Offers a gallery pick, with multi-select allowed, as the chooser's main option and a camera
     * capture as an extra initial option. The camera writes to a timestamped IMG_ file under the
     * public Pictures directory. Its URI is kept in imageUri because the result handlers fall back
     * to it when no data Intent comes back.
     */
    private void takePhoto() {

        String fileName = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        CharSequence timeStamp = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
        fileName = fileName + "IMG_" + timeStamp + ".jpg";
        imageUri = Uri.fromFile(new File(fileName));

        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); //将拍取的照片保存到指定URI
        Intent intentPictures = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intentPictures.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 多张照片返回

        Intent intentChooser = Intent.createChooser(intentPictures, "选择获取图片的方式");
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentCamera});
        intentChooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 多张照片返回
        startActivityForResult(intentChooser, FILE_CHOOSER_RESULT_CODE);

    }

    /**
     * Serves a bundled jquery.js for jquery requests, sends non-HTTP links to other apps, and
     * routes load errors to the local error page.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {

        /**
         * 用assets中的jquery.js替换页面中jquery的加载
         */
        private WebResourceResponse editResponse() {
            // On an IOException it returns null, which makes the WebView load the original
            // resource as usual.
            try {
                return new WebResourceResponse("application/x-javascript", "utf-8", MainActivity.this.getAssets().open("jquery.js"));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /*
         * Api<21时走这个方法
         * */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This String overload only substitutes on API levels below 21; from 21 on, the
            // WebResourceRequest overload below does the work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return super.shouldInterceptRequest(view, url);
            }
            if (url.contains("jquery")) {
                return editResponse();
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /*
         * 这个方法是Api>=21才可以使用的方法；
         * */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                // The match is a substring test, so any URL that contains jquery anywhere, such as
                // a minified or plugin file, gets the bundled jquery.js body.
                if (!TextUtils.isEmpty(url) && url.contains("jquery")) {
                    return editResponse();
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // 非http链接交给系统打开
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                // http and https URLs fall through to the default so the WebView loads them. Other
                // schemes are opened with ACTION_VIEW and always reported as handled, even when no
                // app could take them, so the WebView never tries to load them itself.
                if (url.startsWith("http")) {
                } else {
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
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }


        // Stores the failing URL for refreshPage and stops the load; after 400 ms, handler
        // replaces the page with the bundled error page. The failing URL is also shown in a toast.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            MainActivity.this.failingUrl = failingUrl;
            view.stopLoading();
            handler.sendEmptyMessageDelayed(3, 400);
            ToastUtils.showLong(failingUrl);
        }

    };

    /**
     * File-chooser callbacks: Below is the single-URI legacy path and AboveL is the
     * onShowFileChooser path. onActivityResult checks Below first, and each is cleared once its
     * answer is delivered.
     */
    public ValueCallback<Uri> mUploadCallbackBelow;
    public ValueCallback<Uri[]> mUploadCallbackAboveL;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API 25 and below the override configuration is not applied at all; from API 26 it
        // goes to the superclass as usual.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    /**
     * mWebView 可以后退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the default handling only runs when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        javaScriptInterface.resume();
        // Whenever any network is active it reports WIFI, even on a mobile connection, and this
        // also hides the no-network view.
        if (App.app.isUserAgreePrivacy() && isNetworkConnected()) {
            network(NetType.WIFI);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        jPluginPlatformInterface.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown, and the location client after
        // it, so the client stops sending fixes.
        mWebView.destroy();
        super.onDestroy();
        destroyLocation();
    }

    // To open the file chooser panel
    private void openImageChooserActivity() {
        // Generic any-type picker used by the legacy openFileChooser paths; it shares
        // FILE_CHOOSER_RESULT_CODE with takePhoto.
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
        // The legacy callback is checked first; if neither callback is set, the result is only
        // logged.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, intent);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, intent);
            } else {
                Log.e("发生错误:", "发生错误");
            }
        }
        //处理扫描结果
        if (requestCode == ZXING_QR_CODE && null != intent) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);
            String contents = result.getContents();
            JavaScriptInterface.locationCallback(contents);
        }

        // Request code 22 runs the location check again when its screen returns.
        if (requestCode == 22) {
            accessBackgroundLocation();
        }
        // Returning from the permission settings screen retries the pending action; location comes
        // before the QR scanner.
        if (requestCode == neverShowAgainPermissionRequestCode) {
            if (actionList.contains(ACTION_START_LOCATION)) {
                accessBackgroundLocation();
            } else if (actionList.contains("openQrActivity")) {
                planOpenQrActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The three sets are rebuilt on every result, so they only describe the latest request.
        grantedPermissions.clear();
        neverShowAgainPermissions.clear();
        showAgainPermissions.clear();
        // Each denied permission is sorted by shouldShowRequestPermissionRationale: true means it
        // can be asked again, false after a denial means the system will no longer show the
        // prompt. Example: with CAMERA granted and ACCESS_FINE_LOCATION denied once, location goes
        // into showAgainPermissions, which leads to the retry dialog and skips
        // afterUserAgreePolicy.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                //已经允许的权限
                PermissionUtils.addPermission(grantedPermissions, permissions[i]);
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    //不再提示的权限
                    PermissionUtils.addPermission(neverShowAgainPermissions, permissions[i]);
                } else {
                    //即将请求的权限
                    PermissionUtils.addPermission(showAgainPermissions, permissions[i]);
                }
            }
        }
        // Denials that can be asked again come before permanent ones. Both dialogs stay open on
        // outside touches, and Cancel takes the page back one step.
        if (showAgainPermissions.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("软件运行需要以下必要权限，请同意" + PermissionUtils.convert2PermissionDesc(showAgainPermissions)).setPositiveButton("再试一次", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    String[] showPermissions = new String[showAgainPermissions.size()];
                    showPermissions = showAgainPermissions.toArray(showPermissions);
                    // The retry uses request code 1, the same as myRequestPermission, and its
                    // answer comes back through this method again.
                    ActivityCompat.requestPermissions(MainActivity.this, showPermissions, 1);

                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mWebView.goBack();
                }
            });
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else if (neverShowAgainPermissions.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("软件运行需要以下必要权限,如下" + PermissionUtils.convert2PermissionDesc(neverShowAgainPermissions)).setPositiveButton("去手动设置权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // Opens the system settings page with neverShowAgainPermissionRequestCode, so
                    // onActivityResult can retry when the user returns.
                    PermissionUtil.gotoPermission(MainActivity.this, neverShowAgainPermissionRequestCode);

                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mWebView.goBack();
                }
            });
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else {
            // Reached when nothing was denied, including an empty result array from an interrupted
            // request. Pending location work resumes, the QR scanner opens only for the camera
            // request code, and afterUserAgreePolicy runs for every fully granted result.
            if (actionList.contains(ACTION_START_LOCATION)) {
                accessBackgroundLocation();
            }
            if (requestCode == XtyConfig.request_camera_permission_code) {
                if (actionList.contains("openQrActivity")) {
                    openQrActivity();
                }
            }
            afterUserAgreePolicy();
        }
    }

    /**
     * Finishes app-level setup, rebuilds the location client now that consent and permissions may
     * be in place, and starts network monitoring, which feeds network().
     */
    private void afterUserAgreePolicy() {
        App.app.afterUserAgreePolicy();
        initLocation();
        initNetworkManager();
    }

    /**
     * Delivers exactly one value to the legacy callback and then clears it. On success it first
     * asks for a media scan of imageUri. It then sends the picked URI, null if the Intent held
     * none, or imageUri when no Intent came back, as after a camera capture. A cancelled chooser
     * sends null.
     */
    private void chooseBelow(int resultCode, Intent data) {
        Log.e("WangJ", "返回调用方法--chooseBelow");

        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                //通过getData()方法，可以拿到获取图片的uri
                Uri uri = data.getData();
                if (uri != null) {
                    Log.e("WangJ", "系统返回URI：" + uri.toString());
                    mUploadCallbackBelow.onReceiveValue(uri);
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

    /**
     * Same contract for the array callback: a data Intent is decoded by onActivityResultAboveL, no
     * Intent yields the camera file as a one-element array, and a cancel delivers null.
     */
    private void chooseAbove(int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {

            if (null != data) {

                onActivityResultAboveL(data);

            } else {
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }

        } else {

            mUploadCallbackAboveL.onReceiveValue(null);

        }
        mUploadCallbackAboveL = null;

    }

    /**
     * Asks the media scanner to index imageUri, so a new camera photo shows up in galleries.
     */
    private void updatePhotos() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);

    }

    /**
     * A ClipData with several items yields one URI per item; a non-null data string then replaces
     * that array with a single URI. If neither is present, the callback receives null.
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
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;

    }

    /**
     * Asks for storage, camera, location and Wi-Fi related permissions in one request with code 1;
     * onRequestPermissionsResult handles the answers.
     */
    private void myRequestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS}, 1);
    }

    private final int locationPermissionsRequestCode = 55;

    /**
     * Returns true only when neither coarse nor fine location is denied. Otherwise it also sends a
     * permission request with code 55 and returns false, so the caller should stop and wait for
     * onRequestPermissionsResult, which resumes a pending startLocation.
     */
    public boolean hasLocationPermissions() {
        String[] permissionList = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PackageManager manager = this.getPackageManager();
        String packageName = this.getPackageName();
        int coarse = manager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName);
        int fine = manager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName);
        if (coarse != PackageManager.PERMISSION_DENIED && fine != PackageManager.PERMISSION_DENIED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, permissionList, locationPermissionsRequestCode);
        return false;
    }

    private static final String ACTION_START_LOCATION = "startLocation";
    /**
     * Remembers what the page asked for while a permission or settings round trip is under way, so
     * the result handlers know what to resume.
     */
    private final HashSet<String> actionList = new HashSet<>();

    /**
     * Marks location as pending before the check, so a permission prompt raised by the check can
     * resume it later.
     */
    public void startLocation() {
        actionList.add(ACTION_START_LOCATION);
        accessBackgroundLocation();
    }

    /**
     * Goes on only with location permissions. If the GPS or network provider is on, it starts the
     * single fix, which reaches the page through locationCallback, and clears the pending action.
     * With both providers off, it asks for ACCESS_BACKGROUND_LOCATION with code 12 when a
     * rationale is due. Otherwise it shows a dialog that opens location settings or, on cancel,
     * vibrates, explains and takes the page back.
     */
    public void accessBackgroundLocation() {
        boolean isPermission = hasLocationPermissions();
        if (!isPermission) {   //如果没有前台权限，则申请前台权限
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isGPSLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSLocation || isNetworkLocation) {
            LogUtils.d("定位权限", "成功");
            if (mLocationClient != null) mLocationClient.startLocation();
            actionList.remove(ACTION_START_LOCATION);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
            } else {
                DialogUtil.showPositionDialog(this, new PositionDialog.AccessBackgroundLocationListener() {
                    @Override
                    public void openBackgroundLocation() {
                        MainActivity.this.openBackGroundLocation();
                    }

                    @Override
                    public void onCancel() {
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                Vibrator vibrator = (Vibrator) MainActivity.this.getSystemService(VIBRATOR_SERVICE);
                                // Values are milliseconds: no initial delay, buzz 100, pause 100,
                                // buzz 100; repeat index -1 plays the pattern once.
                                long[] pattern = {0, 100, 100, 100};   // 停止 开启 停止 开启
                                vibrator.vibrate(pattern, -1);
                                Toast.makeText(MainActivity.this, "无法获取您的位置信息，请您再次打开考勤页面，按照提示开启位置服务", Toast.LENGTH_LONG).show();
                                mWebView.goBack();
                            }
                        });
                    }
                });
            }
        }
    }


    private void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Downloads an APK through AppUpdater with the OkHttp client and shows progress in
     * downloadingDialog; a second request while one is running only shows a warning toast.
     */
    public void updateApk(String url) {
        downloadingDialog = DialogUtil.downloadingDialog(this);
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setUrl(url);
        new AppUpdater(this, updateConfig).setHttpManager(OkHttpManager.getInstance()).setUpdateCallback(new UpdateCallback() {
            @Override
            public void onDownloading(boolean isDownloading) {
                if (isDownloading) {
                    showToast("已经在下载中,请勿重复下载。");
                }
            }

            @Override
            public void onStart(String url) {
                downloadingDialog.setProgress(0);
            }

            @Override
            public void onProgress(long progress, long size, boolean isChange) {//progress:已完成进度 size:总进度
                // Progress becomes a whole percentage only when it changed: 512 of 2048 bytes
                // gives 0.25 × 100 = 25.
                if (isChange) {
                    int per = Math.round(progress * 1.0f / size * 100);
                    downloadingDialog.setProgress(per);
                }
            }

            @Override
            public void onFinish(File file) {
                downloadingDialog.dismiss();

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

    /**
     * Opens the system location source settings; the launcher's result callback is empty, so
     * nothing is retried on its own when the user returns.
     */
    public void openBackGroundLocation() {
        Intent locationIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        locationSettingLauncher.launch(locationIntent);
    }

    /**
     * For a content URI it looks up the file path in the DATA column and returns it as a file URI.
     * In every other case it returns the parsed URI unchanged: another scheme, an empty cursor, a
     * null path or any exception.
     */
    public static Uri getPath(Context context, String uri) {

        Uri parsedUri = Uri.parse(uri);
        if ("content".equalsIgnoreCase(parsedUri.getScheme())) {
            String[] projection = {MediaStore.Audio.Media.DATA};
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                cursor = contentResolver.query(parsedUri, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    String file = cursor.getString(column_index);
                    cursor.close();// 记得在使用cursor后进行关闭操作
                    if (file != null) {
                        return Uri.fromFile(new File(file));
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

    @Override
    public void onStatusBarListener(String statusBarColor) {
        // The colour the page asks for is applied by the base activity's setStatusBarColor.
        setStatusBarColor(statusBarColor);
    }

    /**
     * Starts the barcode scanner on camera 0 for every supported format, with no beep, using
     * QRActivity as the capture screen; the result arrives in onActivityResult under
     * ZXING_QR_CODE.
     */
    public void openQrActivity() {
        IntentIntegrator qrIntegrator;
        //扫描二维码
        qrIntegrator = new IntentIntegrator(this).setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES).setCameraId(0).setBeepEnabled(false).setCaptureActivity(QRActivity.class).setRequestCode(ZXING_QR_CODE);
        qrIntegrator.initiateScan();
    }

    /**
     * Asks for the camera first, then replaces any pending action with openQrActivity. The answer
     * comes back later, so the marker is in place before onRequestPermissionsResult reads it.
     * Clearing the list also drops a pending location action.
     */
    public void planOpenQrActivity() {
        cameraPermission();
        actionList.clear();
        actionList.add("openQrActivity");
    }

    public void cameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, XtyConfig.request_camera_permission_code);
    }

    /**
     * Passes the JSON to the page's locationCallback wrapped in single and double quotes, so the
     * page receives a string that still has the double quotes around it.
     */
    @Override
    public void locationCallback(String jsonString) {
        mWebView.post(() -> {
            mWebView.evaluateJavascript("locationCallback('\"" + jsonString + "\"')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        });
    }

    /**
     * Maps the type to the text the page expects, with NONE sent in lower case as none; for WIFI
     * the script becomes networkState('"WIFI"').
     */
    private void tellJsNetWorkState(NetType netType) {
        String netWorkState = "";
        switch (netType) {
            case WIFI:
                netWorkState = "WIFI";
                break;
            case CMNET:
                netWorkState = "CMNET";
                break;
            case CMWAP:
                netWorkState = "CMWAP";
                break;
            case AUTO:
                netWorkState = "AUTO";
                break;
            case NONE:
                netWorkState = "none";
                break;
        }
        final String finalNetWorkState = netWorkState;
        mWebView.post(() -> {
            mWebView.evaluateJavascript("networkState('\"" + finalNetWorkState + "\"')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        });
    }

    /**
     * Reloads the failed URL when there is one. When nothing has failed yet, or the failure was
     * the local error page itself, it goes back to the start URL mUrl.
     */
    @Override
    public void refreshPage() {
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
    public void download(String downLoadUrl) {
        // Passes the URL to DownloadUtils, separate from the WebView's DownloadManager path.
        DownloadUtils.getInstance().downLoadFile(this, downLoadUrl);
    }

    /**
     * @return true 网络已连接 false 网络未连接
     * 关于判断网络的三个方法
     * ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
     * NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();//网络状态 有网：true 没网：fasle
     * NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//移动数据状态 开启：true 关闭：false
     * NetworkInfo workNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);// WIFI状态 开启：true 关闭：false
     */
    private boolean isNetworkConnected() {
        // True only when an active network exists and reports itself connected; no network at all
        // gives false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Sends a collected reading to the page's chCallback with the bean's type and JSON, each in
     * single quotes; the script's return value is logged.
     */
    public void sendBleData(BleBean bleBean) {
        String jsonStr = bleBean.getJson();
        mWebView.post(() -> {
            String jsStr = "chCallback('" + bleBean.type + "','" + jsonStr + "');";
            mWebView.evaluateJavascript(jsStr, (value -> {
                LogUtils.d("执行js成功：", value + "");
            }));
        });
    }


    /**
     * All four launchers are registered in initLauncher during creation, so they are ready before
     * any flow launches them.
     */
    private ActivityResultLauncher<Intent> activityBleCollectLauncher, activityTempCollectLauncher, locationSettingLauncher, reInvokeMsgCountLauncher;

    /**
     * Both collection screens return a BleBean under bleBean, which is passed to the page; a
     * missing result Intent is ignored. The message-count screen triggers the page's
     * reInvokeMsgCount on every return, whatever the result code.
     */
    private void initLauncher() {
        activityBleCollectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (data != null) {
                BleBean bleBean = (BleBean) data.getSerializableExtra("bleBean");
                sendBleData(bleBean);
            }
        });
        activityTempCollectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (data != null) {
                BleBean bleBean = (BleBean) data.getSerializableExtra("bleBean");
                sendBleData(bleBean);
            }
        });
        locationSettingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        });
        reInvokeMsgCountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            mWebView.post(() -> {
                mWebView.evaluateJavascript("reInvokeMsgCount()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        LogUtils.d(TAG, value);
                    }
                });
            });
        });
    }

    /**
     * Opens the Bluetooth collection screen on the requested tab; its result comes back through
     * activityBleCollectLauncher.
     */
    @Override
    public void startSUManagerPage(int tabPosition) {
        Intent intent = new Intent(this, ActivityBleCollect.class);
        intent.putExtra("tabPosition", tabPosition);
        activityBleCollectLauncher.launch(intent);
    }

    @Override
    public void startTemManagerPage() {
        Intent intent = new Intent(this, ActivityTemCollect.class);
        activityTempCollectLauncher.launch(intent);
    }

    /*在线升级功能*/
    public void updateH5(String url) {
        // Downloads a web bundle, and on finish the view model unzips it. The outcome arrives
        // through unZipCallback, observed in setListener, which loads the new page. Start,
        // progress and failure are only logged.
        ToastUtils.showShort("开始下载...");
        splashViewModel.downFile(url, new com.prinorix.xintongyun.listener.DownloadListener() {
            @Override
            public void onStart() {
                LogUtils.d("onStart");
            }

            @Override
            public void onProgress(int currentLength) {
                LogUtils.d("onProgress");
            }

            @Override
            public void onFinish(String path) {
                splashViewModel.unZipDist(path);
            }

            @Override
            public void onFail(String errorInfo) {
                LogUtils.d("onFail");
            }
        });
    }

    @Override
    public void reInvokeMsgCount(String url, boolean isNeedReInvokeMsgCount) {
        Intent intent = new Intent(this, MultiWebActivity.class);
        Bundle bundle = new Bundle();
        // A null URL is sent as an empty string, so MultiWebActivity always finds the url key.
        if (url == null) {
            url = "";
        }
        bundle.putString("url", url);
        intent.putExtras(bundle);
        reInvokeMsgCountLauncher.launch(intent);
    }

    @Override
    protected int getLayoutId() {
        // Layout that provides the webView, register_id, no_net and set_url views this class looks
        // up.
        return R.layout.activity_main;
    }
}
