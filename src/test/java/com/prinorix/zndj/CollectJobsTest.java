/*
 * Robolectric tests of the collection screen working with a sensor connected through Jobs. They
 * open ActivityBleCollect on each tab and collect until the trend chart has enough values, then
 * save. Then they check the returned BleBean, the .bin and .dat files written to BULK_DIR, and the
 * charts drawn and reloaded. They also cover naming the measuring point, a firmware update chosen
 * from the menu, and what happens without a connection. Each test starts with an empty folder and
 * a fresh connection, so file counts start at zero.
 */
package com.prinorix.zndj;

import static com.prinorix.zndj.Jobs.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.view.ChartPreviewDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.prinorix.zndj.activity.ActivityBleCollect;
import com.prinorix.zndj.activity.ActivityBleScan;
import com.prinorix.zndj.activity.ActivityBleSet;
import com.prinorix.zndj.bean.BleBean;
import com.prinorix.zndj.fragment.SpectrumChartFragment;
import com.prinorix.zndj.fragment.TendencyChartFragment;
import com.prinorix.zndj.fragment.WaveShapeChartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Vibration collection on the sensor: each tab, Save with waveform and spectrum, files, point name. */
@RunWith(RobolectricTestRunner.class)
public class CollectJobsTest {

    @Before
    public void emptyFolder() {
        // Empties the save folder and connects again before each test, so counts of saved files
        // start from zero.
        Jobs.freshFolder();
        Jobs.connect(false);
    }

    static ActivityBleCollect open(int tab) {
        // The tab to open is passed as the tabPosition extra; the 600 ms idle lets the screen
        // finish setting up before use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBleCollect.class).putExtra("tabPosition", tab);
        ActivityBleCollect a = Robolectric.buildActivity(ActivityBleCollect.class, intent).setup().get();
        Jobs.idle(600);
        return a;
    }

    static <T extends Fragment> List<Entry> entries(FragmentActivity a, Class<T> page) {
        // Returns the entries of the first line of the chart in the first fragment of the given
        // class that has a view, and fails if no such page exists.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.getView() != null) {
                LineChart chart = f.getView().findViewById(R.id.linechart);
                return chart.getlines().getLines().get(0).getEntries();
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Collects until n values have come, then saves; returns the result handed back. */
    static BleBean collectAndSave(ActivityBleCollect a, int n) {
        Button collect = a.findViewById(R.id.act_ble_demo_btn_collect);
        // The same button starts and stops collection; the second click saves.
        collect.performClick();
        await(() -> entries(a, TendencyChartFragment.class).size() >= n);
        collect.performClick();
        // A save ends the screen with result code 4 and the collected data as the bleBean extra.
        assertEquals(4, shadowOf(a).getResultCode());
        return (BleBean) shadowOf(a).getResultIntent().getSerializableExtra("bleBean");
    }

    static File[] saved(String ext) {
        File[] files = new File(ActivityBleCollect.BULK_DIR).listFiles((d, name) -> name.endsWith(ext));
        // listFiles returns null when the folder is missing, which counts here as no saved files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void collectsOnEachTabAndReturnsItsType() {
        // The type expected for each tab, in tab order.
        int[] types = {0, 1, 2, -60, 3};
        for (int tab = 0; tab < 5; tab++) {
            ActivityBleCollect a = open(tab);
            // Tab 3 needs an emissivity value; with 0.5 the screen shows 73.0.
            if (tab == 3) ((EditText) a.findViewById(R.id.act_ble_demo_et_emissivity)).setText("0.5");
            BleBean bean = collectAndSave(a, 3);
            assertEquals(types[tab], bean.type);
            assertTrue(JsonParser.parseString(bean.getJson()).getAsJsonArray().size() >= 3);
            assertFalse(((TextView) a.findViewById(R.id.act_ble_demo_tv_value)).getText().toString().isEmpty());
            if (tab == 3) assertEquals("73.0", ((TextView) a.findViewById(R.id.act_ble_demo_tv_value)).getText().toString());
            final int done = tab + 1;
            // Each save adds one .bin file, so after the tab with index tab there are tab + 1
            // files.
            await(() -> saved(".bin").length == done);
        }
        // Only four .dat files result from the five saves.
        await(() -> saved(".dat").length == 4);
    }

    @Test
    public void saveDrawsWaveformAndSpectrumAndTheNextOpenReloadsThem() {
        ActivityBleCollect first = open(0);
        collectAndSave(first, 2);
        // A save writes a .dat file and draws the spectrum and the waveform from it.
        await(() -> saved(".dat").length == 1 && entries(first, SpectrumChartFragment.class).size() > 0);
        assertTrue(entries(first, WaveShapeChartFragment.class).size() > 0);

        // Opening the same tab again reloads the last value and the charts from the saved files.
        ActivityBleCollect again = open(0);
        String value = ((TextView) first.findViewById(R.id.act_ble_demo_tv_value)).getText().toString();
        assertEquals(value, ((TextView) again.findViewById(R.id.act_ble_demo_tv_value)).getText().toString());
        // the value that came in while Save was pressed is kept too
        assertEquals(3, entries(again, TendencyChartFragment.class).size());
        TabLayout graph = again.findViewById(R.id.act_ble_demo_tab_graph);
        graph.selectTab(graph.getTabAt(1));
        Jobs.idle(100);
        // The reloaded waveform has 2048 points.
        assertEquals(2048, entries(again, WaveShapeChartFragment.class).size());

        for (Fragment f : again.getSupportFragmentManager().getFragments()) {
            // The waveform page's advance button opens a chart preview as a child fragment of one
            // of the pages.
            if (f instanceof WaveShapeChartFragment) f.getView().findViewById(R.id.btn_advance).performClick();
        }
        Jobs.idle(100);
        boolean shown = false;
        for (Fragment f : again.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) shown |= c instanceof ChartPreviewDialog;
        }
        assertTrue(shown);
    }

    @Test
    public void namesThePointItsFilesAreSavedUnder() {
        ActivityBleCollect a = open(0);
        // The first menu item asks for the point name in a dialog with a text field.
        Jobs.menu(a, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) Jobs.latestDialog();
        Jobs.find(dialog.getWindow().getDecorView(), EditText.class).setText("pump7");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle(10);
        collectAndSave(a, 1);
        await(() -> saved(".dat").length == 1);
        // Both the .bin and the .dat file names carry the point name.
        assertTrue(saved(".bin")[0].getName().contains("_pump7_0_SU100A_"));
        assertTrue(saved(".dat")[0].getName().contains("_pump7_0_SU100A_"));
    }

    @Test
    public void aFirmwareFileChosenFromTheMenuUpdatesTheSensor() throws Exception {
        // The firmware file is read from the app's assets and copied to external storage as
        // new.bin, so it appears in the menu's file list.
        byte[] file = RuntimeEnvironment.getApplication().getAssets().open("su100a/1.0.3.0_su100a.bin").readAllBytes();
        java.nio.file.Files.write(new File(android.os.Environment.getExternalStorageDirectory(), "new.bin").toPath(), file);
        ActivityBleCollect a = open(0);
        Jobs.menu(a, 2);
        android.widget.ListView files = ((android.app.AlertDialog) Jobs.latestDialog()).getListView();
        int at = 0;
        while (!"new.bin".equals(files.getAdapter().getItem(at))) at++;
        shadowOf(files).performItemClick(at);
        // Waits until a dialog shows the success text.
        await(() -> Jobs.withText(Jobs.latestDialog().getWindow().getDecorView(), "升级成功！") != null);
        // The sensor must have received the file's bytes from offset 44 on as firmware and bytes 8
        // to 11 as its code version.
        assertArrayEquals(java.util.Arrays.copyOfRange(file, 44, file.length), Jobs.sensor().firmware);
        assertArrayEquals(java.util.Arrays.copyOfRange(file, 8, 12), Jobs.sensor().codeVersion);
    }

    @Test
    public void unlinkedCollectOpensTheScanScreenAndTheMenuTheSettings() {
        // With the sensor disconnected, collecting opens the scan screen instead of starting.
        Rat.getInstance().disConnectDevice(com.evnelor.standin.StandInSensor.SENSOR_MAC);
        ActivityBleCollect a = open(0);
        a.findViewById(R.id.act_ble_demo_btn_collect).performClick();
        assertEquals(ActivityBleScan.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The fourth menu item opens the sensor settings.
        Jobs.menu(a, 3);
        assertEquals(ActivityBleSet.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
