/*
 * Robolectric test that shows ChartPreviewDialog with a two-point line and checks that its inner
 * LineChart holds the exact Lines object and the given units. The data is set before the dialog is
 * shown, so the dialog must keep it until its view exists.
 */
package com.evnelor.libskfandble;

import androidx.fragment.app.FragmentActivity;

import com.evnelor.libskfandble.view.ChartPreviewDialog;
import com.evnelor.libskfandble.view.LineChartPlus;
import com.evnelor.libtemandble.R;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The chart preview opens full screen with the given lines on its main chart. */
@RunWith(RobolectricTestRunner.class)
public class ChartPreviewDialogTest {
    @Test
    public void showsTheLinesWithTheirUnits() {
        // setup() drives the activity to resumed, so the dialog's fragment transaction can commit.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Lines lines = new Lines();
        Line line = new Line();
        line.addEntry(new Entry(0, 1));
        line.addEntry(new Entry(1, 3));
        lines.addLine(line);
        ChartPreviewDialog dialog = ChartPreviewDialog.newInstance("波形");
        dialog.setChartData(lines, "ms", "m/s²");
        dialog.show(activity.getSupportFragmentManager(), "preview");
        // Runs the pending show transaction on the main looper so the view is created before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        LineChart chart = ((LineChartPlus) dialog.getView().findViewById(R.id.chart1)).get_lineChart();
        // assertSame demands the same object, not an equal copy.
        assertSame(lines, chart.getlines());
        assertEquals("ms", chart.get_XAxis().get_unit());
        assertEquals("m/s²", chart.get_YAxis().get_unit());
    }
}
