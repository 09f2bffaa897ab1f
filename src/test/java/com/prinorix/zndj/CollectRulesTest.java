package com.prinorix.zndj;

import static com.prinorix.zndj.CollectJobsTest.collectAndSave;
import static com.prinorix.zndj.CollectJobsTest.entries;
import static com.prinorix.zndj.CollectJobsTest.open;
import static com.prinorix.zndj.CollectJobsTest.saved;
import static com.prinorix.zndj.Jobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.linheimx.app.library.data.Entry;
import com.prinorix.zndj.activity.ActivityBleCollect;
import com.prinorix.zndj.fragment.TendencyChartFragment;
import com.prinorix.zndj.fragment.WaveShapeChartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules vibration collection rests on: values in file names, chart data per slot, time step, a failed read. */
@RunWith(RobolectricTestRunner.class)
public class CollectRulesTest {

    /**
     * Runs before every test, so each starts with an emptied storage folder (saved(".dat") counts
     * from zero) and a fresh link to the sensor rather than the gun (connect(false)).
     */
    @Before
    public void emptyFolder() {
        Jobs.freshFolder();
        Jobs.connect(false);
    }

    /**
     * The displayed value as raw text; tests compare it as a string or parse it as a double, so it
     * must stay a plain number.
     */
    static String value(ActivityBleCollect a) {
        return ((TextView) a.findViewById(R.id.act_ble_demo_tv_value)).getText().toString();
    }

    @Test
    public void aValueOfThousandsIsWrittenInTheFileNameAndReadBack() {
        Jobs.sensor().amplitude = 1500;
        ActivityBleCollect a = open(0);
        collectAndSave(a, 1);
        // Waits until exactly one .dat file exists, so the reopen below has a saved file to read.
        await(() -> saved(".dat").length == 1);
        assertTrue(Double.parseDouble(value(a)) >= 1000);
        // A fresh open of index 0 must show the very same text, so the value has to survive being
        // written and read back unchanged.
        assertEquals(value(a), value(open(0)));
    }

    @Test
    public void theTendencyShowsTheSlotOfTheTabOpened() {
        ActivityBleCollect acc = open(0);
        collectAndSave(acc, 2);
        await(() -> saved(".dat").length == 1);
        ActivityBleCollect speed = open(1);
        collectAndSave(speed, 2);
        await(() -> saved(".dat").length == 2);
        // The two values must differ, otherwise the check on the chart's y values below could not
        // tell the two slots apart.
        assertNotEquals(value(acc), value(speed));

        List<Entry> shown = entries(open(1), TendencyChartFragment.class);
        assertEquals(3, shown.size());
        // Every tendency point on the reopened index-1 screen must equal the value collected
        // there, to within 1e-6.
        for (Entry e : shown) assertEquals(Double.parseDouble(value(speed)), e.getY(), 1e-6);
    }

    @Test
    public void theEnvelopeWaveformStepsBy1000OverItsSampleRate() {
        ActivityBleCollect a = open(4);
        collectAndSave(a, 1);
        await(() -> entries(a, WaveShapeChartFragment.class).size() > 1);
        List<Entry> wave = entries(a, WaveShapeChartFragment.class);
        // Consecutive waveform x values must differ by 1000 / 5120 = 0.1953125, to within 1e-9.
        assertEquals(1000.0 / 5120, wave.get(1).getX() - wave.get(0).getX(), 1e-9);
    }

    @Test
    public void aZeroEmissivityCollectsTheTemperatureAsRead() {
        // With the emissivity field set to "0" before collecting, the shown value must be exactly
        // "36.5".
        ActivityBleCollect a = open(3);
        ((EditText) a.findViewById(R.id.act_ble_demo_et_emissivity)).setText("0");
        collectAndSave(a, 1);
        assertEquals("36.5", value(a));
    }

    @Test
    public void aReadFailureEndsTheRunAndFreesTheEmissivityField() {
        ActivityBleCollect a = open(3);
        Button collect = a.findViewById(R.id.act_ble_demo_btn_collect);
        EditText emissivity = a.findViewById(R.id.act_ble_demo_et_emissivity);
        // Starting a run must disable the emissivity field, as checked on the next line.
        collect.performClick();
        assertFalse(emissivity.isEnabled());
        await(() -> entries(a, TendencyChartFragment.class).size() >= 1);
        Jobs.sensor().poweredDown = true;
        await(() -> a.getString(R.string.btn_collect).contentEquals(collect.getText()));
        assertTrue(emissivity.isEnabled());

        // the next run's tendency starts again at x 0, where its first time is kept
        Jobs.sensor().poweredDown = false;
        // A second run after the failure must give a first tendency point at x 0, not continue on
        // from the failed run's x values.
        collect.performClick();
        await(() -> entries(a, TendencyChartFragment.class).size() >= 1);
        assertEquals(0, entries(a, TendencyChartFragment.class).get(0).getX(), 0);
    }
}
