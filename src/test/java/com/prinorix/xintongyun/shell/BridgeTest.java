/*
 * Calls the bridge the page sees as "Android" on MainActivity and checks what comes back: the
 * script sent to the page, the window's colours, the WebView's cache and the screens started.
 * Shell helpers build the activity, fetch the bridge, idle the main looper and read the last
 * evaluated script. The BLE tests hand results back through ShadowActivity.receiveResult.
 */
package com.prinorix.xintongyun.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.blankj.utilcode.util.SPStaticUtils;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.record.ui.RecordListActivity;
import com.prinorix.zndj.activity.ActivityBleCollect;
import com.prinorix.zndj.activity.ActivityTemCollect;
import com.prinorix.zndj.bean.BleBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's shell calls through the bridge "Android", and the BLE and recording screens. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Runs before and after each test, so a value one test stores, such as versionName, does not
     * reach another.
     */
    @Before
    @After
    public void clearSettings() {
        Shell.clearSettings();
    }

    @Test
    public void versionAndRegistrationIdGoBackToThePage() throws Exception {
        Shell.agree();
        MainActivity main = Shell.main();
        Shell.bridge(main).getVersion();
        // Answers reach the page as script calls: the version through onVersionCallback, the
        // registration id as stored in settings.
        assertEquals("onVersionCallback('1.0')", Shell.lastJs(main));
        Shell.bridge(main).getRegistrationId();
        assertEquals("registrationIdCallback('" + SPStaticUtils.getString("registrationId") + "')", Shell.lastJs(main));
        // Called statically, with no bridge instance; here it sends reInvokeMsgCount with an empty
        // value.
        JavaScriptInterface.getReInvokeMsgCount();
        assertEquals("reInvokeMsgCount('')", Shell.lastJs(main));
    }

    @Test
    public void barColoursAndCacheClearing() throws Exception {
        SPStaticUtils.put("versionName", "1.0"); // a later start: no cache clearing of its own
        MainActivity main = Shell.main();
        Shell.bridge(main).setStatusBarColor("#FF5722");
        // Shell.idle runs the main looper's queued work before the colour is read; the colour
        // comes back with full alpha, 0xFFFF5722.
        Shell.idle();
        assertEquals(0xFFFF5722, main.getWindow().getStatusBarColor());
        Shell.bridge(main).setTitleBarColor("#FF5722"); // no title bar on the main screen: nothing to do
        Shell.bridge(main).startInfraredScan();         // no scanner in this package: nothing to do
        Shell.bridge(main).clearCache();
        Shell.idle();
        assertTrue(Shell.web(main).wasClearCacheCalled());
    }

    @Test
    public void bleCollectionOpensItsScreenAndSendsTheResultToThePage() throws Exception {
        MainActivity main = Shell.main();
        ShadowActivity screen = shadowOf(main);
        Shell.bridge(main).startBledemoActivity(2);
        Intent ble = screen.getNextStartedActivityForResult().intent;
        assertEquals(ActivityBleCollect.class.getName(), ble.getComponent().getClassName());
        // The page's tab index is passed on as tabPosition.
        assertEquals(2, ble.getIntExtra("tabPosition", -1));
        // The result code here is 4, not RESULT_OK, yet the BleBean still reaches the page: its
        // number first in chCallback, its JSON second.
        screen.receiveResult(ble, 4, new Intent().putExtra("bleBean", new BleBean("{\"v\":1}", 1)));
        assertEquals("chCallback('1','{\"v\":1}');", Shell.lastJs(main));

        Shell.bridge(main).startTepActivity();
        Intent tem = screen.getNextStartedActivityForResult().intent;
        assertEquals(ActivityTemCollect.class.getName(), tem.getComponent().getClassName());
        // The temperature screen's result takes the same chCallback path, here with RESULT_OK.
        screen.receiveResult(tem, Activity.RESULT_OK, new Intent().putExtra("bleBean", new BleBean("{\"t\":36.5}", 2)));
        assertEquals("chCallback('2','{\"t\":36.5}');", Shell.lastJs(main));
    }

    @Test
    public void theRecordingQueueOpensFromThePage() throws Exception {
        MainActivity main = Shell.main();
        // Cleared so the check sees only what openRecordList starts.
        shadowOf(main).clearNextStartedActivities();
        Shell.bridge(main).openRecordList();
        Shell.idle();
        assertEquals(RecordListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
