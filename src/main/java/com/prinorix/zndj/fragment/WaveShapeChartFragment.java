/*
 * Shows a waveform snapshot on the base fragment's line chart. setChartData runs at view creation:
 * it sets the highlight formats and an x unit of ms, then creates the single line. showBoxing
 * replaces that line's points with a sample array spaced by accuracy, pads the y range by 30% of
 * its span and redraws. clearData swaps in an empty line. btnAdvance opens a preview dialog fed
 * with the chart's current lines and axis units.
 */
package com.prinorix.zndj.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.evnelor.libskfandble.view.ChartPreviewDialog;

import java.math.BigDecimal;
import java.util.List;

public class WaveShapeChartFragment extends BaseChartFragment {

    @Override
    public void setFragmentTitle() {
        set_title("波形");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setChartData(_LineChart);
    }


    Line _line;

    private void setChartData(LineChart _LineChart) {

        HighLight highLight = _LineChart.get_HighLight();
        highLight.setEnable(true);
        highLight.setxValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double data) {
                // The raw x value is shown unformatted.
                return "X:" + data;
            }
        });
        highLight.setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double data) {
                // Rounds half up to three places before display, with no unit.
                return "Y:" + new BigDecimal(data).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        });

        XAxis xAxis = _LineChart.get_XAxis();
        xAxis.set_unit("ms");
        xAxis.set_ValueAdapter(new DefaultValueAdapter(0));

        _LineChart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(3));

        _line = new Line();
        _line.setDrawCircle(false);

        Lines lines = new Lines();
        lines.addLine(_line);
        _LineChart.setLines(lines);


    }

    /**
     * A null or empty array clears the chart instead of drawing nothing. Otherwise the list
     * returned by getEntries is cleared before the new points are added.
     */
    public void showBoxing(float[] datas, float accuracy) {
        if (datas == null || datas.length == 0) {
            clearData();
            return;
        }

        List<Entry> entryList = _line.getEntries();
        if (entryList != null) {
            entryList.clear();
        }

        float index = 0;
        for (float data : datas) {
            // Sample i lands at x = i × accuracy, so an accuracy of 0.5 places points at 0, 0.5,
            // 1.0 and so on.
            Entry entry = new Entry(index * accuracy, data);
            _line.addEntry(entry);
            index ++;
        }

        double max = _line.getmYMax();
        double min = _line.getmYMin();
        // Padding is 30% of the span on each side: a min of -2 and a max of 8 become -5 and 11; a
        // flat signal, where max equals min, gets no padding.
        double op = Math.abs((max - min)) * 0.3;
        max = max + op;
        min = min - op;

        _line.setmYMax(max);
        _line.setmYMin(min);

        _line.setDrawCircle(false);
        _LineChart.notifyDataChanged();
        _LineChart.invalidate();
    }


    public void clearData() {
        if (_LineChart != null) {
            _LineChart.clearData();

            // A fresh Line replaces the old one so the next showBoxing fills an empty series.
            _line = new Line();

            Lines lines = new Lines();
            lines.addLine(_line);
            _LineChart.setLines(lines);

        }
    }

    @Override
    public void btnAdvance() {
        // The dialog is shown first, then given the chart's Lines object along with the x and y
        // units.
        ChartPreviewDialog dialog = ChartPreviewDialog.newInstance("预览模式");
        // normal style, default theme
        dialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        dialog.setCancelable(true);
        dialog.show(getChildFragmentManager(), null);

        dialog.setChartData(_LineChart.getlines(), _LineChart.get_XAxis().get_unit(), _LineChart.get_YAxis().get_unit());
    }
}
