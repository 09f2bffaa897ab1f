/*
 * Wraps a LineChart built in code in a FrameLayout, so the chart can be placed from layout XML
 * through the AttributeSet constructor; callers set the chart up through get_lineChart.
 */
package com.evnelor.libskfandble.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.linheimx.app.library.charts.LineChart;

/**
 * A frame holding one LChart LineChart, filling it.
 */
public class LineChartPlus extends FrameLayout {
    private final LineChart _lineChart;

    public LineChartPlus(Context context) {
        this(context, null);
    }

    public LineChartPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built with the frame's context and no attributes, so XML attributes apply to the frame
        // only.
        _lineChart = new LineChart(context);
        addView(_lineChart, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public LineChart get_lineChart() {
        return _lineChart;
    }
}
