/*
 * Spectrum chart drawn on the _LineChart provided by BaseChartFragment. onViewCreated sets the
 * highlight labels and axis formats, then installs a single Line. showPinpu refills that line with
 * points spaced fs apart on x and widens the y range by 30% on each side. clearData empties the
 * chart and installs a new empty line. btnAdvance opens a preview dialog with the chart's current
 * lines and axis units.
 */
package com.prinorix.zndj.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * 频域图
 */
public class SpectrumChartFragment extends BaseChartFragment {
    /**
     * The one series drawn. clearData replaces it, so showPinpu always writes to the line
     * currently installed in the chart.
     */
    Line line;
    @Override
    public void setFragmentTitle() {
        set_title("频谱");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setChartData(_LineChart);
    }

    private void setChartData(LineChart _LineChart) {
        // 点击查看
        HighLight hl = _LineChart.get_HighLight();
        hl.setEnable(true);
        IValueAdapter xAdapter = new IValueAdapter() {
            @Override
            public String value2String(double value) {
                return "X:" + value;
            }
        };
        hl.setxValueAdapter(xAdapter);
        IValueAdapter yAdapter = new IValueAdapter() {
            @Override
            public String value2String(double value) {
                BigDecimal b = new BigDecimal(value);//取三位小数
                // Rounds to three decimals with HALF_UP, for example 0.12345 → 0.123 and 0.0005 →
                // 0.001.
                double s = b.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                return "Y:" + s;
            }
        };
        hl.setyValueAdapter(yAdapter);

        XAxis xaxis = _LineChart.get_XAxis();
        xaxis.set_unit("HZ");
        // Axis labels: whole numbers on x and three decimals on y, while the highlight label shows
        // the raw x value.
        xaxis.set_ValueAdapter(new DefaultValueAdapter(0)); // 保留 0位
        _LineChart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(3));// 保留 3位


        line = new Line();
        line.setDrawCircle(false); // 是否画圆
        Lines line_s = new Lines();
        line_s.addLine(line);
        _LineChart.setLines(line_s);
    }

    /**
     * 绘制频谱图
     *
     * @param datas 频谱数据
     * @param fs    相邻两点之间的频率间隔
     */
    public void showPinpu(float[] datas, float fs) {
        // Null or empty data clears the chart instead of drawing an empty line.
        if (datas == null || datas.length == 0) {
            clearData();
        } else {
            // Old points are removed first, so each call replaces the spectrum instead of adding
            // to it.
            List<Entry> list = line.getEntries();
            if (list != null) {
                line.getEntries().clear();
            }

            float times = 0;
            // 数据
            for (int i = 0; i < datas.length; i++) {
                // x is the index times fs. Example: fs = 2.5 puts the points at 0, 2.5, 5.0 and so
                // on.
                Entry point = new Entry(times * fs, datas[i]);
                line.addEntry(point);
                times++;
            }

            // Reads the y bounds after the points are added. Example: max 10 and min 2 give a
            // factor of 2.4, so the range becomes −0.4 to 12.4.
            double ymax = line.getmYMax();
            double ymin = line.getmYMin();
            double factor = Math.abs(ymax - ymin) * 0.30;
            line.setmYMax(ymax + factor);
            line.setmYMin(ymin - factor);
            line.setDrawCircle(false); // 是否画圆
            _LineChart.notifyDataChanged();
            _LineChart.invalidate();
        }
    }

    public void clearData() {
        // _LineChart is null before the view exists, and then nothing happens.
        if (null != _LineChart) {
            _LineChart.clearData();

            line = new Line();
            Lines line_s = new Lines();
            line_s.addLine(line);
            _LineChart.setLines(line_s);
        }
    }

    @Override
    public void btnAdvance() {
        // The dialog takes the chart's current lines and the unit of each axis, so it previews
        // what is on screen.
        ChartPreviewDialog dialog = ChartPreviewDialog.newInstance("预览模式");
        dialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        dialog.setCancelable(true);
        dialog.show(getChildFragmentManager(), null);
        dialog.setChartData(_LineChart.getlines(),
                _LineChart.get_XAxis().get_unit(),
                _LineChart.get_YAxis().get_unit());
    }
}
