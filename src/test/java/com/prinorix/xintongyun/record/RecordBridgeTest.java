/*
 * Exercises openRecordPage on the bridge of a page opened through RecordTestSupport, which also
 * holds the server and is closed after each test. The argument may be a JSON object with a token
 * and a type, or a bare token. Either way, the token is exchanged with the server before a
 * RecordActivity is started.
 */
package com.prinorix.xintongyun.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.record.ui.RecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import recordserver.RecordServer;

/** The page opens the recorder through the bridge: the credential first, then the screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordBridgeTest {
    private RecordTestSupport support;
    private JavaScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        support = new RecordTestSupport();
        bridge = support.openPage();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void thePageOpensTheRecorderWithItsTypeOnTheDaysCredential() {
        // The type from the JSON argument travels as the recordType extra, here 2.
        Intent typed = support.openRecorder(bridge, "{\"token\":\"h5-login\",\"type\":2}");
        assertEquals(RecordActivity.class.getName(), typed.getComponent().getClassName());
        assertEquals(2, typed.getIntExtra("recordType", -1));
        Intent plain = support.openRecorder(bridge, "h5-login");
        // A bare token carries no type, so the extra arrives as 0 rather than the -1 default.
        assertEquals(0, plain.getIntExtra("recordType", -1));
        // Two opens cost only one exchange, so the second open reuses the credential from the
        // first.
        assertEquals(1, support.server.exchanges());
    }

    @Test
    public void aRefusedTokenShowsTheServersMessageAndNoRecorder() {
        support.server.fail(RecordServer.EXCHANGE, 200, 1);
        // Activities started while the page was set up are cleared, so the null check below sees
        // only what this call starts.
        shadowOf(support.page).clearNextStartedActivities();
        bridge.openRecordPage("{\"token\":\"h5-login\",\"type\":2}");
        // The refusal is reported as a toast carrying the server's message text. It is awaited
        // because the exchange answers asynchronously.
        support.waitFor("the message", () -> "替身服务器：exchange 按要求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(support.page).getNextStartedActivity());
    }
}
