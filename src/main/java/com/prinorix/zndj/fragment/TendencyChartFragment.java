/*
 * Plots a live series of points, each tagged with a timestamp, on the line chart that the base
 * fragment provides. onViewCreated hides the advance button and builds a single Line with
 * highlight label formatters. addEntry appends a point, widens the y range around it and scrolls
 * to the newest x values. clearData resets the chart and the parallel timeList and entryList
 * together. The x highlight label looks up timeList by x value, so an entry's x must equal its
 * position in timeList for the label to resolve.
 */
package com.prinorix.zndj.fragment;

import android.os.Bundle;
import android.view.View;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.linheimx.app.library.utils.RectD;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TendencyChartFragment extends BaseChartFragment {

    /**
     * Timestamps in the order entries were added, one per entry; the x highlight label reads it by
     * index.
     */
    List<Long> timeList = new ArrayList<>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    List<Entry> entryList = new ArrayList<>();

    @Override
    public void setFragmentTitle() {
        set_title("趋势");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _BtnAdvance.setVisibility(View.GONE);

        setChartData(_LineChart);
    }

    Line _line;
    private void setChartData(LineChart _LineChart) {

        HighLight highLight = _LineChart.get_HighLight();
        highLight.setEnable(true);
        highLight.setxValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double data) {
                // The cast truncates, so a highlighted x of 3.7 reads timeList.get(3).
                return "X:" + sdf.format(timeList.get((int) data));
            }
        });
        highLight.setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double data) {
                // Rounds half up to three places, so 1.23456 shows as 1.235, followed by the unit
                // from getYunit.
                return "Y:" + new BigDecimal(data).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue() + " " + getYunit();
            }
        });

        XAxis xAxis = _LineChart.get_XAxis();
        xAxis.set_ValueAdapter(new DefaultValueAdapter(0));

        _LineChart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(2));

        _line = new Line();
        _line.setDrawCircle(true);
        _line.setCircleR(4);

        Lines lines = new Lines();
        lines.addLine(_line);
        _LineChart.setLines(lines);


    }


    /**
     * Returns quietly before the chart exists; otherwise the entry, its time and the entryList
     * copy are added together so the lists stay aligned.
     */
    public void addEntry(Entry e, long time) {
        if (_LineChart == null) {
            return;
        }

        timeList.add(time);

        //add data
        _line.addEntry(e);

        entryList.add(e);

        //scroll y
        double max = _line.getmYMax();
        double min = _line.getmYMin();
        double y = e.getY();

        // The range only ever grows: for y = 10, op is 3, so the bounds become at least 7 to 13; a
        // y of 0 adds no margin.
        double op = y * 0.3;
        double tag_max = y + op;
        double tag_min = y - op;
        if (tag_max > max) {
            max = tag_max;
        }
        if (tag_min < min) {
            min = tag_min;
        }

        _line.setmYMax(max);
        _line.setmYMin(min);

        // Notified after the bounds are set so the redraw uses the widened range.
        _LineChart.notifyDataChanged();

        // keep the last 20 x units in view
        if (_line.getmXMax() > 20) {
            // Once the largest x passes 20, for example at 35, the viewport becomes left 15 to
            // right 35.
            RectD tagRect = _LineChart.get_currentViewPort();
            tagRect.right = _line.getmXMax();
            tagRect.left = tagRect.right - 20;

            _LineChart.set_currentViewPort(tagRect);
        }
        _LineChart.invalidate();
    }

    public void clearData() {
        if (_LineChart != null) {
            _LineChart.clearData();
            timeList.clear();
            entryList.clear();

            // A fresh Line replaces the old one so later addEntry calls write into the new empty
            // series; the highlight formatters stay on the chart.
            _line = new Line();

            Lines lines = new Lines();
            lines.addLine(_line);
            _LineChart.setLines(lines);

        }

    }

}
