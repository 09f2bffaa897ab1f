/*
 * Drives the main screen's JavaScript bridge the way its web page would: it calls
 * JavaScriptInterface methods directly and reads back the scripts the screen evaluates in the
 * WebView. A local AppServer, started once per class, serves stub files for downloads, bundles and
 * images. Each test opens a fresh MainActivity with consent given and drains its startup scripts.
 * It then calls a bridge method, plays back any permission result, activity result or device event
 * the call waits for, and checks the JavaScript, intents, dialogs or stored preferences that
 * follow.
 */
package com.prinorix.xintongyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Base64;
import android.widget.EditText;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.SPUtils;
import android.device.ScanManager;

import com.prinorix.xintongyun.activity.ConfigUrlActivity;
import com.prinorix.xintongyun.activity.H5Activity;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.activity.PDFActivity;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.qrcode.QRActivity;
import com.prinorix.xintongyun.util.DownloadingDialog;
import com.prinorix.xintongyun.util.PositionDialog;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/** The bridge jobs of the main screen, called as the page calls them, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Base URL of the stub server; tests append paths such as files/readme.txt or page/dist.zip.
     */
    static String server;
    ActivityController<MainActivity> mainController;
    MainActivity main;
    WebView web;
    JavaScriptInterface bridge;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start(new File("stubs/appserver"));
    }

    @Before
    public void openMain() {
        // Stored before the screen is built, so the screen starts with consent given; the
        // no-consent test clears it and builds its own screen.
        SPUtils.getInstance().put(XtyConfig.isAgreePrivacy, true);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        web = main.findViewById(R.id.webView);
        // The object registered under the name Android, so calls made here reach the same instance
        // the page uses.
        bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
        // Drains the startup scripts, so each later runJs sees only what that test's own calls
        // produced.
        runJs(web);
    }

    /** Runs the main looper task by task and returns the JavaScript that the page got, in order. */
    static List<String> runJs(WebView web) {
        List<String> js = new ArrayList<>();
        // The shadow WebView keeps only the last evaluated script, so tasks run one at a time and
        // the last script is compared after each one.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
        String last = shadowOf(web).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            ValueCallback<String> nowCallback = shadowOf(web).getLastEvaluatedJavascriptCallback();
            String now = shadowOf(web).getLastEvaluatedJavascript();
            // A script counts as new when its text changed or it came with a different callback
            // object; an identical repeat sent with the same callback is not recorded twice.
            if (now != null && (nowCallback != callback || !now.equals(last))) js.add(now);
            callback = nowCallback;
            last = now;
        }
        return js;
    }

    /** Waits (up to 10 s) for background work, letting the main looper run. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms, about 10 seconds, idling the main looper each round; one last idle
        // and check decide the outcome.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void scanAsksForTheCameraOpensTheScannerAndSendsTheResultOnce() {
        // The scan first shows a dialog; its negative button is the one that goes on to ask for
        // the camera, under request code 1000.
        bridge.CallScanCode(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Feeding the grant back through onRequestPermissionsResult lets the waiting scan continue
        // and start the scanner.
        main.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        runJs(web);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QRActivity.class.getName(), scan.resolveActivityInfo(main.getPackageManager(), 0).name);
        // The screen forwards whatever comes back under SCAN_RESULT.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-1"));
        // The code reaches the page as a JSON string inside a JavaScript string literal, so
        // locationCallback receives "CODE-1" with its own quotes; the one-entry list shows it is
        // sent only once.
        assertEquals(List.of("locationCallback(\"\\\"CODE-1\\\"\")"), runJs(web));
        // scanSxTwoCode: its result (request 1002) reaches the page the same way
        bridge.scanSxTwoCode();
        scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // A single quote in the code passes through unescaped, because the outer literal is
        // double-quoted.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE'2"));
        assertEquals(List.of("locationCallback(\"\\\"CODE'2\\\"\")"), runJs(web));

        // the scanner takes the caller's options and toggles the torch
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Built from the intent the screen sent, so the scanner reads the caller's options from
        // it; camera 0 is the one requested.
        QRActivity scanner = Robolectric.buildActivity(QRActivity.class, scan).setup().get();
        DecoratedBarcodeView barcodeView = scanner.findViewById(R.id.decoratedBarcodeView);
        assertEquals(0, barcodeView.getBarcodeView().getCameraSettings().getRequestedCameraId());
        // torchOn is private in the barcode view, so it is read by reflection after each press;
        // two presses turn the torch on and then off.
        scanner.flight.performClick();
        assertTrue(ReflectionHelpers.getField(barcodeView.getBarcodeView(), "torchOn"));
        scanner.flight.performClick();
        assertTrue(!(boolean) ReflectionHelpers.getField(barcodeView.getBarcodeView(), "torchOn"));
    }

    /** The main screen as a PDA package (脚手架) sets it up: the infrared scanner's observer is on. */
    public static class ScaffoldMainActivity extends MainActivity {
        /**
         * Only the package name differs from MainActivity, so that name is what turns the infrared
         * observer on.
         */
        @Override
        public String getPackageName() {
            return "com.tongchuang.scaffold";
        }
    }

    @Test
    public void infraredScanSendsTheCodeToThePage() {
        ScaffoldMainActivity pda = Robolectric.buildActivity(ScaffoldMainActivity.class).setup().get();
        WebView pdaWeb = pda.findViewById(R.id.webView);
        runJs(pdaWeb);
        ((JavaScriptInterface) shadowOf(pdaWeb).getJavascriptInterface("Android")).startInfraredScan();
        // deliver returns true once a receiver has taken the code; its single and double quotes
        // test the escaping below, where only the double quote is escaped.
        assertTrue(ScanManager.deliver(RuntimeEnvironment.getApplication(), "PDA-'1\""));
        assertEquals(List.of("onInfraredScanResult(\"PDA-'1\\\"\")"), runJs(pdaWeb));
    }

    @Test
    public void nativeLocationReachesThePageAndLocationOffShowsTheDialog() throws Exception {
        // Both location permissions are granted up front so no request intervenes, and only the
        // network provider is on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Starts a native location request, which the simulated fix below answers.
        bridge.originStartLocation(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        shadowOf(locationManager).simulateLocation(fix);
        List<String> js = runJs(web);
        // Exactly one script: the fix is reported once, as a JSON object wrapped in a quoted
        // string and tagged with addressType origin.
        assertEquals(js.toString(), 1, js.size());
        assertTrue(js.get(0), js.get(0).startsWith("originLocationCallback('\"{") && js.get(0).contains("\"addressType\":\"origin\""));

        // With both providers off, locationStart shows PositionDialog instead of locating.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bridge.locationStart(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PositionDialog);
        // AMap's location client runs in the service that the app declares for it
        assertNotNull(main.getPackageManager().getServiceInfo(new android.content.ComponentName(main, "com.amap.api.location.APSService"), 0));
    }

    @Test
    public void locationWithoutConsentStartsNothingAndAFailedFixSaysSo() {
        // Consent is withdrawn before this screen is built, so starting location must create no
        // AMap client, and stopLocation with no client must not throw.
        SPUtils.getInstance().put(XtyConfig.isAgreePrivacy, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity noConsent = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(noConsent.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        JavaScriptInterface noConsentBridge = (JavaScriptInterface) shadowOf((WebView) noConsent.findViewById(R.id.webView)).getJavascriptInterface("Android");
        noConsentBridge.locationStart(null);
        noConsentBridge.stopLocation(new String[0]);
        com.prinorix.xintongyun.MainActivity older = Robolectric.buildActivity(com.prinorix.xintongyun.MainActivity.class).setup().get();
        shadowOf(older.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The older MainActivity in the app's root package also has its startLocation run without
        // consent.
        older.startLocation();
        assertNull(noConsent.mLocationClient);

        // A failed AMap fix with error code 12 is still forwarded, with its ErrorCode field
        // escaped inside the script string.
        com.amap.api.location.AMapLocation failed = new com.amap.api.location.AMapLocation("lbs");
        failed.setErrorCode(12);
        failed.setLocationQualityReport(new com.amap.api.location.AMapLocationQualityReport());
        new com.prinorix.xintongyun.maplocation.AmapLocationListener(main).onLocationChanged(failed);
        assertTrue(runJs(web).get(0).contains("\\\"ErrorCode\\\":12"));
    }

    @Test
    public void apkUpdateDownloadsWithProgressThenInstalls() throws Exception {
        // the page calls the bridge on a looper thread of its own; here it asks twice
        android.os.HandlerThread bridgeThread = new android.os.HandlerThread("JavaBridge");
        bridgeThread.start();
        int shown = ShadowDialog.getShownDialogs().size();
        String apk = server + "files/xintongyun.apk";
        // Two calls back to back: both show a downloading dialog, and the second is refused with a
        // toast because the first download is still running.
        new android.os.Handler(bridgeThread.getLooper()).post(() -> { bridge.updateApk(apk); bridge.updateApk(apk); });
        await(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
        assertEquals("已经在下载中,请勿重复下载。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The latest dialog, the one from the refused second call, closes, while the first stays
        // up as checked below.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        bridgeThread.quit();
        // the first dialog is left showing: Back closes it
        DownloadingDialog first = (DownloadingDialog) ShadowDialog.getShownDialogs().get(shown);
        first.onBackPressed();
        assertTrue(!first.isShowing());
        // The finished APK is opened for install through the app's FileProvider authority, with
        // the package-archive type.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.prinorix.xintongyun.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void h5UpdateLoadsTheNewBundleAndAnswersIt() throws Exception {
        bridge.updateH5WithVersion(server + "page/dist.zip", "2.0.0");
        // An updated bundle is unpacked under the app's files directory as dist/index.html and
        // loaded from there.
        String bundle = "file://" + new File(main.getFilesDir(), "dist/index.html").getAbsolutePath();
        await(() -> bundle.equals(shadowOf(web).getLastLoadedUrl()));
        // The answer goes out only after the page reports that it finished loading, so the test
        // fires onPageFinished itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, bundle);
        assertEquals(List.of("onH5UpdateResult('2.0.0', true)"), runJs(web));
    }

    @Test
    public void h5UpdateRules() throws Exception {
        // the same version with its bundle on disk: no download, answered at once
        SPUtils.getInstance().put("distH5Url", "file://" + main.getFilesDir());
        // With distH5Url pointing at the files directory and the stored version equal to the one
        // asked for, no download happens.
        SPUtils.getInstance().put("h5Version", "2.0.0");
        bridge.updateH5WithVersion(server + "page/dist.zip", "2.0.0");
        assertEquals(List.of("onH5UpdateResult('2.0.0', true)"), runJs(web));
        // no URL: answered as failed
        bridge.updateH5WithVersion("", "4.0.0");
        // An empty URL fails at once, within the same looper pass.
        assertEquals(List.of("onH5UpdateResult('4.0.0', false)"), runJs(web));
        // a download that is no page bundle: failed, and no bundle is recorded
        bridge.updateH5WithVersion(server + "files/readme.txt", "3.0.0");
        await(() -> "onH5UpdateResult('3.0.0', false)".equals(shadowOf(web).getLastEvaluatedJavascript()));
        assertEquals("", SPUtils.getInstance().getString("distH5Url"));
        // a bundle that the server hasn't (404): failed
        bridge.updateH5WithVersion(server + "page/none.zip", "5.0.0");
        await(() -> "onH5UpdateResult('5.0.0', false)".equals(shadowOf(web).getLastEvaluatedJavascript()));
        // a hot bundle that fails to load falls back to the built-in one
        SPUtils.getInstance().put("distH5Url", "file:///x/files/dist/index.html");
        // A load error on the hot bundle's own URL switches the WebView to the built-in asset and
        // clears distH5Url.
        shadowOf(web).getWebViewClient().onReceivedError(web, -1, "broken", "file:///x/files/dist/index.html");
        assertEquals("file:///android_asset/www/dist/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("", SPUtils.getInstance().getString("distH5Url"));
    }

    @Test
    public void testConfigurationLoadsTheTestUrlKeepsItAndLoadsTheTestZip() throws Exception {
        String testUrl = server + "files/readme.txt";
        // set_url opens ConfigUrlActivity for a result; the test passes that page's result back to
        // the main screen by hand.
        main.findViewById(R.id.set_url).performClick();
        Intent config = shadowOf(main).getNextStartedActivityForResult().intent;
        ConfigUrlActivity page = Robolectric.buildActivity(ConfigUrlActivity.class, config).setup().get();
        ((EditText) page.findViewById(R.id.et_server_url)).setText(testUrl);
        page.findViewById(R.id.btn_server_url).performClick();
        shadowOf(main).receiveResult(config, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // A server URL entered there is loaded at once and stored under test_server_url.
        assertEquals(testUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(testUrl, SPUtils.getInstance().getString("test_server_url"));

        main.findViewById(R.id.set_url).performClick();
        config = shadowOf(main).getNextStartedActivityForResult().intent;
        page = Robolectric.buildActivity(ConfigUrlActivity.class, config).setup().get();
        ((EditText) page.findViewById(R.id.et_zip_url)).setText(server + "page/dist.zip");
        // A zip URL is instead downloaded and unpacked, then loaded as the same files-directory
        // bundle that an H5 update produces.
        page.findViewById(R.id.btn_zip_url).performClick();
        shadowOf(main).receiveResult(config, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        String bundle = "file://" + new File(main.getFilesDir(), "dist/index.html").getAbsolutePath();
        await(() -> bundle.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void fileDownloadIsSaved() throws Exception {
        bridge.downloadFile(server + "files/readme.txt");
        File saved = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "readme.txt");
        byte[] served = Files.readAllBytes(new File("stubs/appserver/files/readme.txt").toPath());
        // Saved under the file name taken from the URL, in the app's external Downloads folder;
        // the wait ends when its length equals the served file's length.
        await(() -> saved.length() == served.length);
    }

    @Test
    public void secondaryPagesOpenFromTheBridge() throws Exception {
        String url = server + "files/readme.txt";
        // agentWeb and newAgentWeb open WebActivity and MultiWebActivity with a plain start,
        // passing the address as the url extra.
        bridge.agentWeb(url);
        Intent web1 = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web1.getComponent().getClassName());
        assertEquals(url, web1.getStringExtra("url"));
        bridge.newAgentWeb(url);
        assertEquals(MultiWebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bridge.openPDF(server + "files/sample.pdf");
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(server + "files/sample.pdf", pdf.getStringExtra("url"));
        // the page fetches the PDF and shows an image a page
        PDFActivity pdfPage = Robolectric.buildActivity(PDFActivity.class, pdf).setup().get();
        // The PDF page downloads the file and adds one view per page; the sample gives exactly one
        // child.
        await(() -> ((android.view.ViewGroup) pdfPage.findViewById(R.id.pages)).getChildCount() == 1);
        bridge.privacy();
        // privacy and service both open local asset pages through the H5_URL extra.
        assertEquals("file:///android_asset/privacy.html", shadowOf(main).getNextStartedActivity().getStringExtra("H5_URL"));
        bridge.service();
        Intent service = shadowOf(main).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), service.getComponent().getClassName());
        assertEquals("file:///android_asset/servicePolicy.html", service.getStringExtra("H5_URL"));
        // newAgentWeb(url, true): the count is asked for again on return
        bridge.newAgentWeb(url, true);
        // With true, the second page is started for a result, so its return can be observed.
        Intent multi = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(url, multi.getStringExtra("url"));
        ActivityController<MultiWebActivity> second = Robolectric.buildActivity(MultiWebActivity.class, multi).setup();
        // While the second page is up, a call through the main bridge still answers in the main
        // page's WebView.
        bridge.getVersion(); // asked by the main page while the second is up: answered to the main page
        assertEquals(List.of("onVersionCallback('1.0')"), runJs(web));
        second.destroy();
        mainController.pause().resume();
        runJs(web);
        shadowOf(main).receiveResult(multi, Activity.RESULT_CANCELED, null);
        // On the canceled return, the page is told to ask for its message count again.
        assertEquals(List.of("reInvokeMsgCount()"), runJs(web));
        // the page's callbacks reach the main page again after the second one
        bridge.getVersion();
        assertEquals(List.of("onVersionCallback('1.0')"), runJs(web));
        // the older main screen's scan result reaches its own page after a second page has been up
        ActivityController<com.prinorix.xintongyun.MainActivity> older = Robolectric.buildActivity(com.prinorix.xintongyun.MainActivity.class).setup();
        WebView olderWeb = older.get().findViewById(R.id.webView);
        // Opening and destroying another second page before the older screen's result checks that
        // its scan reply, under request 1001, still reaches its own WebView.
        Robolectric.buildActivity(MultiWebActivity.class, multi).setup().destroy();
        older.pause().resume();
        older.get().onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-3"));
        assertEquals("locationCallback(\"\\\"CODE-3\\\"\")", shadowOf(olderWeb).getLastEvaluatedJavascript());
    }

    @Test
    public void badgeFollowsThePage() throws Exception {
        // Each badge change is broadcast as BADGE_COUNT_UPDATE with badge_count, and lastBadge
        // reads the newest broadcast.
        bridge.setCornerMarkCount(5);
        assertEquals(5, lastBadge());
        bridge.tabbarRedCountNum("{\"msgCount\":\"7\"}");
        assertEquals(7, lastBadge());
        // msgCount is read whether the JSON holds it as a string or as a number.
        bridge.tabbarRedCountNum("{\"msgCount\":3}");
        assertEquals(3, lastBadge());
        try {
            // A missing msgCount throws NumberFormatException out of the bridge, and no new badge
            // is broadcast.
            bridge.tabbarRedCountNum("{}");
            org.junit.Assert.fail("a missing count is no number");
        } catch (NumberFormatException expected) {
            assertEquals(3, lastBadge());
        }
    }

    /**
     * Reads the app's most recent broadcast; if none was sent, the get throws
     * IndexOutOfBoundsException.
     */
    private int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        return badge.getIntExtra("badge_count", -1);
    }

    @Test
    public void businessCardIsSharedToWeChatAndSaved() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        // The share target must appear installed before sharing.
        shadowOf(main.getPackageManager()).installPackage(weChat);
        // optionObj is a JSON string nested inside the outer JSON, hence the double escaping; its
        // name builds the title, and its photoUrl is fetched for the thumbnail data.
        bridge.shareTypeBusinessCard("{\"optionName\":\"微信\",\"shareUrl\":\"" + server + "card\",\"language\":\"cn\","
                + "\"optionObj\":\"{\\\"name\\\":\\\"张三\\\",\\\"position1\\\":\\\"经理\\\",\\\"companyName1\\\":\\\"示例\\\","
                + "\\\"photoUrl\\\":\\\"" + server + "ad/ad.png\\\"}\"}");
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(toWeChat);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("weixin://sendreq?appid=YOUR_WX_APP_ID", toWeChat.getStringExtra("_mmessage_content"));
        assertEquals(server + "card", toWeChat.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("张三 给您发送了名片", toWeChat.getStringExtra("_wxobject_title"));
        assertEquals(0, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1)); // 微信: a chat
        assertNotNull(toWeChat.getByteArrayExtra("_wxobject_thumbdata"));

        byte[] png = Files.readAllBytes(new File("stubs/appserver/ad/ad.png").toPath());
        try {
            // The image arrives as a base64 data URL of the stub PNG.
            bridge.appSaveNameCardImage("{\"dataUrl\":\"data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) + "\"}");
        } catch (NullPointerException noImageDecoder) {
            // the gallery copy (MediaStore.insertImage) needs ImageDecoder, which Robolectric's
            // default graphics mode lacks; the PNG is written before it
        }
        assertTrue(new File(main.getExternalFilesDir("MyImages"), "image.png").length() > 0);
    }

    @Test
    public void contactIsAddedThroughTheSystemsContactsScreen() throws Exception {
        // No contact is written directly: the system insert-or-edit screen opens with the name and
        // phone filled in.
        bridge.addPhoneNumberToContacts("{\"name\":\"张三\",\"phone\":\"13800000000\"}");
        Intent contacts = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contacts.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, contacts.getType());
        assertEquals("张三", contacts.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("13800000000", contacts.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void calendarMeetingIsAddedAndDeletedWithItsPermissions() throws Exception {
        String meet = "{\"title\":\"周会\",\"startDate\":\"2026-12-20 09:00:00\",\"endDate\":\"2026-12-20 10:00:00\",\"notes\":\"n\"}";
        bridge.addCalendarMeet(meet);
        // The first call only asks for calendar access; the meeting is added after the grant.
        assertTrue(List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        // granted: the call that asked goes on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Request code 13 is the code the calendar request used, and answering it resumes the
        // waiting add.
        main.onRequestPermissionsResult(13, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, new int[]{0, 0});
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        ContentValues event = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("周会", event.getAsString(CalendarContract.Events.TITLE));
        // The start is parsed in the default time zone, and the event's DTSTART must match it.
        long start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-20 09:00:00").getTime();
        assertEquals(start, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        // The second insert is a reminder set 10 minutes before the meeting.
        assertEquals(10, (int) resolver.getInsertStatements().get(1).getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES));

        // deleting it deletes that meeting in the app's calendar, not every event within its time
        bridge.deleteCalendarMeet(meet);
        // The delete may land after the call returns, so the test waits for it.
        await(() -> !resolver.getDeleteStatements().isEmpty());
        ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
        assertEquals("calendar_id = 1 AND dtstart = ? AND dtend = ?", delete.getWhere());
        // The end argument is the start plus the one-hour length, 3,600,000 ms.
        assertEquals(List.of(String.valueOf(start), String.valueOf(start + 3600_000L)), List.of(delete.getSelectionArgs()));
    }
}
