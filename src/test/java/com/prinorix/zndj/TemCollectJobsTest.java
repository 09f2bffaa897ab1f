/*
 * Robolectric tests of ActivityTemCollect with the temperature gun linked and an emptied storage
 * folder before each test. open builds the screen and idles so its start-up work runs.
 * collectAndSave taps collect to start, waits for n tendency points, and taps again to finish. It
 * then returns the BleBean the activity put in its result intent under "bleBean".
 */
package com.prinorix.zndj;

import static com.prinorix.zndj.Jobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinorix.zndj.activity.ActivityTemCollect;
import com.prinorix.zndj.bean.BleBean;
import com.prinorix.zndj.fragment.TendencyChartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Temperature-gun collection: values, result, point name, the point reloaded on the next open. */
@RunWith(RobolectricTestRunner.class)
public class TemCollectJobsTest {

    @Before
    public void emptyFolder() {
        Jobs.freshFolder();
        Jobs.connect(true);
    }

    static ActivityTemCollect open() {
        ActivityTemCollect a = Robolectric.buildActivity(ActivityTemCollect.class).setup().get();
        // 600 ms of looper time lets the screen finish loading, including a point reloaded from a
        // saved file, before tests read it.
        Jobs.idle(600);
        return a;
    }

    static BleBean collectAndSave(ActivityTemCollect a, int n) {
        Button collect = a.findViewById(R.id.skfcollect_btncollect);
        collect.performClick();
        await(() -> CollectJobsTest.entries(a, TendencyChartFragment.class).size() >= n);
        collect.performClick();
        // The second tap must set result code 4 together with the result intent read below.
        assertEquals(4, shadowOf(a).getResultCode());
        return (BleBean) shadowOf(a).getResultIntent().getSerializableExtra("bleBean");
    }

    @Test
    public void collectsTheGunsTemperatureAndReturnsIt() {
        // With the gun reading 41.25, the returned bean must have type -100, carry "41.25" in its
        // JSON, and the screen must show "41.25".
        Jobs.gun().temperature = 41.25f;
        ActivityTemCollect a = open();
        BleBean bean = collectAndSave(a, 2);
        assertEquals(-100, bean.type);
        assertTrue(bean.getJson().contains("41.25"));
        assertEquals("41.25", ((TextView) a.findViewById(R.id.skfcollect_tvvalue)).getText().toString());
    }

    @Test
    public void namesThePointAndTheNextOpenReloadsIt() {
        Jobs.gun().temperature = 38.5f;
        ActivityTemCollect a = open();
        // Menu item 0 opens the point-name dialog, and the name goes into its first EditText.
        Jobs.menu(a, 0);
        AlertDialog dialog = (AlertDialog) Jobs.latestDialog();
        Jobs.find(dialog.getWindow().getDecorView(), EditText.class).setText("boiler");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle(10);
        collectAndSave(a, 2);
        await(() -> CollectJobsTest.saved(".bin").length == 1);
        // The saved name must be digits, then the point name, "_ST_", then the value × 100: 38.5
        // gives 3850, so boiler.bin ends "_boiler_ST_3850.bin".
        assertTrue(CollectJobsTest.saved(".bin")[0].getName().matches("\\d+_boiler_ST_3850\\.bin"));

        // The gun now reads 20, so showing "38.5" on the next open proves the value came from the
        // saved file, not from a new reading.
        Jobs.gun().temperature = 20f;
        ActivityTemCollect again = open();
        assertEquals("38.5", ((TextView) again.findViewById(R.id.skfcollect_tvvalue)).getText().toString());
        assertEquals(3, CollectJobsTest.entries(again, TendencyChartFragment.class).size());
    }
}
