/*
 * Drives the JavaScript bridge that MultiWebActivity registers on its WebView under the name
 * "Android". The tests call its methods directly, as page script would, and check what happens to
 * the activity, the WebView and the window. One app server is started once for the class and
 * serves the page. Each test starts from a newly set-up activity whose WebView has loaded the
 * readme file. Work the bridge queues on the main thread is run by idling the main looper before
 * each check, and the download test polls instead.
 */
package com.prinorix.xintongyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.qrcode.QRActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import appserver.AppServer;

/** The bridge jobs that the second page (newAgentWeb) answers itself. */
@RunWith(RobolectricTestRunner.class)
public class MultiWebJobsTest {
    static String server;
    MultiWebActivity page;
    WebView web;
    JavaScriptInterface bridge;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static and is started once per class, so every test shares one server. Its
        // returned base is joined directly with relative paths such as files/readme.txt.
        server = AppServer.start(new File("stubs/appserver"));
    }

    @Before
    public void openPage() {
        Intent intent = new Intent().putExtra("url", server + "files/readme.txt");
        // setup() takes the activity through create, start and resume, so the page load has
        // already been requested when the URL check below runs.
        page = Robolectric.buildActivity(MultiWebActivity.class, intent).setup().get();
        web = page.findViewById(R.id.webView);
        // The bridge object is fetched from the shadow by the name the page script sees, so tests
        // can call its methods without running any JavaScript.
        bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
        assertEquals(server + "files/readme.txt", shadowOf(web).getLastLoadedUrl());
        BridgeJobsTest.runJs(web);
    }

    @Test
    public void scanAnswersTheNamedFunction() {
        bridge.scanQRCode("onScan");
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(QRActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-2"));
        // The result reaches the function named in the call as one quoted string argument: scan
        // result CODE-2 becomes onScan("CODE-2").
        assertEquals("onScan(\"CODE-2\")", shadowOf(web).getLastEvaluatedJavascript());
        bridge.scanSxTwoCode();
        scan = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "W-3"));
        // scanSxTwoCode takes no callback name and answers locationCallback, with the result
        // quoted twice. W-3 first becomes the JSON string "W-3", which is then passed as a string
        // literal, so the callback receives the text with its quotes.
        assertEquals("locationCallback(\"\\\"W-3\\\"\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void fileIsDownloadedOnce() throws Exception {
        bridge.downloadFile(server + "files/readme.txt");
        File saved = new File(page.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "readme.txt");
        // The download completes on its own time, so the test polls until the saved file is 53
        // bytes long rather than checking at once.
        BridgeJobsTest.await(() -> saved.length() == 53);
        assertEquals(2, ShadowToast.shownToastCount()); // 开始下载... and the saved file, once each
    }

    @Test
    public void brightnessUpAndBackThenBackClosesThePage() {
        bridge.upBrightnessValue();
        // Drains the main looper so the window change the bridge queued there has been applied
        // before the attribute is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, page.getWindow().getAttributes().screenBrightness, 0f);
        bridge.defaultBrightnessValue();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, page.getWindow().getAttributes().screenBrightness, 0f);
        // With history, the back call goes back in the WebView. Without history, the same call
        // finishes the activity instead.
        shadowOf(web).setCanGoBack(true);
        bridge.agentWebBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        bridge.agentWebBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void titleBarTakesThePagesColour() {
        bridge.setTitleBarColor("#FF0000");
        shadowOf(Looper.getMainLooper()).idle();
        // The coloured bar is the parent of the title view, and its background must be a
        // ColorDrawable for the cast to hold.
        android.view.View bar = (android.view.View) page.findViewById(R.id.title).getParent();
        assertEquals(android.graphics.Color.RED, ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void navigationOpensTheMapApp() {
        Intent gaode = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.autonavi.minimap");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.autonavi.minimap";
        app.activityInfo.name = "com.autonavi.minimap.Launcher";
        // Registering a launcher entry for the map package makes the package manager report that
        // app as present, and linkToGaodeNavi then starts it.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(gaode, app);
        bridge.linkToGaodeNavi(null);
        assertEquals("com.autonavi.minimap", shadowOf(page).getNextStartedActivity().getComponent().getPackageName());
        // No entry is registered for the other map app, so linkToBaiduNavi starts no activity.
        // Both calls accept null as their argument.
        bridge.linkToBaiduNavi(null);
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
