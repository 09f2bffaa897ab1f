/*
 * Robolectric tests that build the main screen through Shell and check its WebView through the
 * ShadowWebView. They cover which page is loaded, cache clearing, the error page, the JavaScript
 * calls made on network and keyboard changes, and how links, file picking and downloads are
 * handled. Preferences are cleared around every test, so a test URL, bundle path or version stored
 * by one test never reaches the next. Most checks read what Robolectric recorded, such as the last
 * loaded URL, the last evaluated script or the next started activity. They do so only after idling
 * the main looper, because the screen posts much of its work there.
 */
package com.prinorix.xintongyun.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.viewModel.BaseViewModel;
import com.prinorix.xintongyun.viewModel.SplashViewModel;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen: its page, the version check, errors, network, Back, links, files, downloads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The page expected whenever neither a push, a hot bundle nor a test URL picks another one.
     */
    private static final String BUILT_IN = "file:///android_asset/www/dist/index.html";

    /**
     * Clearing before as well as after also guards against preferences left behind by another test
     * class running in the same process.
     */
    @Before
    @After
    public void clearSettings() {
        Shell.clearSettings();
    }

    /**
     * Builds a new main screen on every call, so each step of the page-choice test makes the
     * screen read the current preferences afresh.
     */
    private static String loaded(Intent intent) throws Exception {
        return Shell.web(Shell.main(intent)).getLastLoadedUrl();
    }

    @Test
    public void pageChoiceOrderIsPushThenHotBundleThenTestUrlThenBuiltIn() throws Exception {
        Intent plain = new Intent(App.app, MainActivity.class);
        assertEquals(BUILT_IN, loaded(plain));
        SPStaticUtils.put("test_server_url", "http://test.example/app");
        assertEquals("http://test.example/app", loaded(plain));
        // A bundle path whose file does not exist brings back the built-in page, not the test URL
        // that is still stored.
        SPUtils.getInstance().put("distH5Url", "file:///no/such/index.html");
        assertEquals(BUILT_IN, loaded(plain));
        File bundle = new File(App.app.getFilesDir(), "dist/index.html");
        bundle.getParentFile().mkdirs();
        bundle.createNewFile();
        // Once the bundle file exists, its file URL wins over the test URL.
        SPUtils.getInstance().put("distH5Url", "file://" + bundle.getAbsolutePath());
        assertEquals("file://" + bundle.getAbsolutePath(), loaded(plain));
        // A push extra carrying a forwardUrl wins over every other source, including the existing
        // bundle.
        Intent push = new Intent(plain).putExtra("cn.jpush.android.EXTRA", "{\"forwardUrl\":\"https://news.example/n/1\"}");
        assertEquals("https://news.example/n/1", loaded(push));
    }

    @Test
    public void aNewPageVersionClearsTheCachesAndReloads() throws Exception {
        // Points the app's Retrofit at the local server, and consent lets the version check run.
        Shell.server();
        Shell.agree();
        SPStaticUtils.put("versionName", "1.0"); // not a new app version
        MainActivity main = Shell.main();
        // The version answer arrives on another thread, so the test polls until the new page
        // version is stored and then idles once more so the posted cache clear and reload run
        // before the asserts.
        Shell.idleUntil(() -> "2.0.0".equals(SPStaticUtils.getString("localVersion")));
        Shell.idle();
        assertEquals("2.0.0", SPStaticUtils.getString("localVersion"));
        assertTrue(Shell.web(main).wasClearCacheCalled());
        assertEquals(1, Shell.web(main).getReloadInvocations());
    }

    @Test
    public void aVersionAnswerWithoutDataChangesNothing() throws Exception {
        Shell.agree();
        // A copy-on-write list, because callbacks are added from the HTTP thread while the test
        // thread reads the list.
        List<Runnable> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        Retrofit before = BaseViewModel.mRetrofit;
        // The interceptor answers every request with code 200 and no data field, with no network
        // involved. The callback executor only queues callbacks, so the test decides when the
        // answer is delivered.
        BaseViewModel.mRetrofit = before.newBuilder().callbackExecutor(answers::add).client(new OkHttpClient.Builder()
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                        .message("OK").body(ResponseBody.create(null, "{\"code\":200,\"msg\":\"success\"}")).build()).build()).build();
        try {
            SplashViewModel model = new SplashViewModel();
            model.getNewVersion();
            Shell.idleUntil(() -> !answers.isEmpty());
            // Delivering the first queued answer on the test thread must leave the LiveData unset.
            answers.get(0).run();
            assertNull(model.newVersionLiveData.getValue());
        } finally {
            // The Retrofit is a static shared with other tests, so it is put back even when an
            // assert fails.
            BaseViewModel.mRetrofit = before;
        }
    }

    @Test
    public void cachesAreClearedOncePerAppVersion() throws Exception {
        // With fresh preferences the first screen clears the caches and records the version, so a
        // second screen in the same test does not clear them.
        assertTrue(Shell.web(Shell.main()).wasClearCacheCalled());
        assertFalse(Shell.web(Shell.main()).wasClearCacheCalled());
    }

    @Test
    public void bothMainScreensLeaveConfirmAndPromptToTheWebViewAndKeepSecurePagesSecure() throws Exception {
        // The older main screen in the base package is checked with the same rules as the current
        // one.
        Activity older = Robolectric.buildActivity(com.prinorix.xintongyun.MainActivity.class).setup().get();
        for (Activity screen : new Activity[]{Shell.main(), older}) {
            WebView webView = screen.findViewById(R.id.webView);
            WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
            assertFalse(chrome.onJsConfirm(webView, "file:///page", "ok?", null)); // the WebView's own dialog answers them
            assertFalse(chrome.onJsPrompt(webView, "file:///page", "name?", "", null));
            // Both screens must block mixed content and deny file pages universal access.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
            assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        }
    }

    @Test
    public void aLoadErrorShowsTheErrorPageAndRefreshReloads() throws Exception {
        MainActivity main = Shell.main();
        WebView webView = Shell.webView(main);
        // Reports error code -2 for the page's URL, so the client can remember which page failed.
        Shell.web(main).getWebViewClient().onReceivedError(webView, -2, "offline", "http://page.example/app");
        // The error page appears only after 400 ms of looper time, so it is loaded from posted
        // work rather than at once.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("file:///android_asset/index.html", Shell.web(main).getLastLoadedUrl());
        // The page's refresh call through the bridge loads the remembered failed URL again, not
        // the error page.
        Shell.bridge(main).refreshPage();
        Shell.idle();
        assertEquals("http://page.example/app", Shell.web(main).getLastLoadedUrl());
    }

    @SuppressWarnings("deprecation")
    private static void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) App.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        App.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkChangesReachThePageAndTheOfflineCover() throws Exception {
        Shell.agree();
        MainActivity main = Shell.main();
        View cover = main.findViewById(R.id.no_net);
        // With no network the page is told "none" at once, while the offline cover appears only
        // after posted work, hence the polling.
        network(null);
        assertEquals("networkState('\"none\"')", Shell.lastJs(main));
        Shell.idleUntil(() -> cover.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // A connected Wi-Fi network sends "WIFI" to the page and hides the cover by the time the
        // looper has idled.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("networkState('\"WIFI\"')", Shell.lastJs(main));
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void pagesGetJQueryFromTheAssets() throws Exception {
        MainActivity main = Shell.main();
        // WebResourceRequest is an interface, so a proxy answers getUrl with a jQuery CDN address
        // and returns null for every other method.
        WebResourceRequest request = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://cdn.example/jquery.min.js") : null);
        // The client answers the request from the app's assets, so the first 64 bytes carry the
        // library's header text.
        WebResourceResponse jquery = Shell.web(main).getWebViewClient().shouldInterceptRequest(Shell.webView(main), request);
        byte[] head = new byte[64];
        jquery.getData().read(head);
        assertTrue(new String(head, "UTF-8").contains("jQuery JavaScript Library"));
    }

    @Test
    public void theKeyboardShowingAndHidingReachesThePage() throws Exception {
        MainActivity main = Shell.main();
        android.view.Display display = main.getWindowManager().getDefaultDisplay();
        View decor = main.getWindow().getDecorView();
        int height = display.getHeight();
        // The first layout pass gives the screen its baseline height.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Shrinking the display by 600 pixels makes the next layout pass report the keyboard as
        // shown with that difference; restoring the height reports it hidden with the same value.
        shadowOf(display).setHeight(height - 600);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("keyBoardShow('\"600\"')", Shell.lastJs(main));
        shadowOf(display).setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("keyBoardHide('\"600\"')", Shell.lastJs(main));
    }

    @Test
    public void backWalksThePageHistory() throws Exception {
        MainActivity main = Shell.main();
        Shell.web(main).setCanGoBack(true);
        // While the page can go back, Back is consumed and walks the WebView history once instead
        // of leaving the screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, Shell.web(main).getGoBackInvocations());
    }

    @Test
    public void nonHttpLinksOpenOutside() throws Exception {
        MainActivity main = Shell.main();
        // Drops activities started while the screen was set up, so the next one read is the one
        // the link starts.
        shadowOf(App.app).clearNextStartedActivities();
        // A tel: link is taken out of the WebView and opened with ACTION_VIEW, while an https link
        // returns false and stays in the page.
        assertTrue(Shell.web(main).getWebViewClient().shouldOverrideUrlLoading(Shell.webView(main), "tel:10086"));
        Intent outside = shadowOf(App.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("tel:10086"), outside.getData());
        assertFalse(Shell.web(main).getWebViewClient().shouldOverrideUrlLoading(Shell.webView(main), "https://page.example/next"));
    }

    @Test
    public void theFileChooserHandsPickedImagesOrNothingToThePage() throws Exception {
        MainActivity main = Shell.main();
        ShadowActivity screen = shadowOf(main);
        Uri[][] got = new Uri[2][];
        ValueCallback<Uri[]> first = uris -> got[0] = uris;
        // The chooser is started for a result, and the picked image's URI is handed to the page's
        // callback.
        Shell.web(main).getWebChromeClient().onShowFileChooser(Shell.webView(main), first, null);
        Intent chooser = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, got[0][0]);

        // This callback records an empty array whatever it receives, so the length check only
        // proves that a cancel still answers the page.
        ValueCallback<Uri[]> second = uris -> got[1] = new Uri[0];
        Shell.web(main).getWebChromeClient().onShowFileChooser(Shell.webView(main), second, null);
        chooser = screen.getNextStartedActivityForResult().intent;
        // Cleared so that the final null check sees only what the cancel itself starts.
        screen.clearNextStartedActivities();
        screen.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, got[1].length);
        assertNull(screen.getNextStartedActivity()); // a cancel asks for no permissions
    }

    @Test
    public void webViewDownloadsGoToTheDownloadManager() throws Exception {
        MainActivity main = Shell.main();
        // The file name comes from the url query value, so the destination ends in report.pdf,
        // while the request keeps the full original URI.
        Shell.web(main).getDownloadListener().onDownloadStart("https://files.example/get?url=/docs/report.pdf",
                "UA", "", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) App.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getDestination().toString().endsWith("report.pdf"));
        assertEquals(Uri.parse("https://files.example/get?url=/docs/report.pdf"), shadowOf(request).getUri());
    }
}
