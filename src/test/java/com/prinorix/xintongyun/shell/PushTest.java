/*
 * Tests for how a tapped push reaches the main screen. A notification opened through
 * JPushInterface, or an intent sent to OpenClickActivity, starts MainActivity with the pushed
 * data. The main screen first loads its usual page. Only after the bridge's h5LoadFinished does it
 * call openPage with the openPage value from the pushed URL. Pushes to other hosts load directly,
 * and preferences are cleared around every test.
 */
package com.prinorix.xintongyun.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.activity.OpenClickActivity;
import com.prinorix.xintongyun.util.XStringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

/** A tapped push opens the main screen, which opens the pushed page once the page has loaded. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    @After
    public void clearSettings() {
        Shell.clearSettings();
    }

    private static Intent tapped(String extras) {
        // Builds a notification carrying the given extras JSON, opens it through the push library,
        // and idles so the posted start runs before the started intent is read.
        NotificationMessage message = new NotificationMessage();
        message.msgId = "1";
        message.notificationTitle = "新订单";
        message.notificationExtras = extras;
        JPushInterface.openNotification(App.app, message);
        Shell.idle();
        return shadowOf(App.app).getNextStartedActivity();
    }

    @Test
    public void aTappedPushOpensThePushedPageAfterTheMainPageLoads() throws Exception {
        Intent opened = tapped("{\"forwardUrl\":\"http://mobile.app.example/h5?openPage=orders\"}");
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity main = Shell.main(opened);
        // The built-in page loads first; the pushed page is not opened yet.
        assertEquals("file:///android_asset/www/dist/index.html", Shell.web(main).getLastLoadedUrl());
        // Only the page's load-finished call makes the screen pass the openPage value, here
        // "orders", to the page.
        Shell.bridge(main).h5LoadFinished();
        assertEquals("openPage('orders')", Shell.lastJs(main));
    }

    @Test
    public void anOutsidePagePushOpensItOnThatMainScreenOnly() throws Exception {
        MainActivity pushed = Shell.main(tapped("{\"forwardUrl\":\"http://outside.example/page\"}"));
        // A forwardUrl on another host is loaded as the screen's page, while a screen opened
        // without the push still gets the built-in page, so the push is not kept in shared state.
        assertEquals("http://outside.example/page", Shell.web(pushed).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/dist/index.html", Shell.web(Shell.main()).getLastLoadedUrl());
    }

    @Test
    public void aVendorChannelPushRoutesThroughOpenClickActivity() throws Exception {
        // A vendor-channel push arrives as JMessageExtra JSON with its forwardUrl under n_extras.
        Intent vendor = new Intent(App.app, OpenClickActivity.class).putExtra("JMessageExtra",
                "{\"msg_id\":\"1\",\"rom_type\":2,\"n_extras\":{\"forwardUrl\":\"http://push.example/h5?openPage=notice\"}}");
        Robolectric.buildActivity(OpenClickActivity.class, vendor).setup();
        Intent opened = shadowOf(App.app).getNextStartedActivity();
        // OpenClickActivity extracts only the openPage value and passes it to the main screen as
        // pushUrlValue.
        assertEquals("notice", opened.getStringExtra("pushUrlValue"));
        MainActivity main = Shell.main(opened);
        Shell.bridge(main).h5LoadFinished();
        assertEquals("openPage('notice')", Shell.lastJs(main));
    }

    @Test
    public void onlinePushesRouteByTheirFields() {
        Intent online = new Intent(App.app, OpenClickActivity.class)
                .putExtra("cn.jpush.android.EXTRA", "{\"forwardUrl\":\"http://push.example/h5?openPage=notice\"}");
        Robolectric.buildActivity(OpenClickActivity.class, online).setup();
        assertEquals("notice", shadowOf(App.app).getNextStartedActivity().getStringExtra("pushUrlValue"));

        // A push with shortMsg and no forwardUrl is shown as HTML in OpenClickActivity's own
        // WebView.
        online = new Intent(App.app, OpenClickActivity.class).putExtra("cn.jpush.android.EXTRA", "{\"shortMsg\":\"<p>停机通知</p>\"}");
        OpenClickActivity shown = Robolectric.buildActivity(OpenClickActivity.class, online).setup().get();
        assertEquals("<p>停机通知</p>", shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadData().data);
    }

    @Test
    public void aPushWithoutAPageNameOpensNoPage() throws Exception {
        // getParam returns an empty string when the key is missing, even with a bare flag without
        // "=" in the query.
        assertEquals("", XStringUtil.Companion.getParam("http://mobile.app.example/h5?flag&from=push", "openPage"));
        MainActivity main = Shell.main(tapped("{\"forwardUrl\":\"http://mobile.app.example/h5?from=push\"}"));
        Shell.bridge(main).h5LoadFinished();
        String js = Shell.lastJs(main);
        // With no page name, the page must not be told to open 'null' or an empty name.
        assertNotEquals("openPage('null')", js);
        assertNotEquals("openPage('')", js);
    }
}
