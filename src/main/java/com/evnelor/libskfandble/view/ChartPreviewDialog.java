/*
 * Shows a full-window dialog with a main line chart and a second preview chart tied to it. Chart
 * data can be supplied before the view exists: setChartData keeps the lines and axis units in
 * fields, and onCreateView replays them once both charts are inflated. Later calls update the
 * charts directly. The title travels in the fragment arguments set by newInstance and is applied
 * in onStart.
 */
package com.evnelor.libskfandble.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.evnelor.libtemandble.R;

public class ChartPreviewDialog extends DialogFragment  {
    /**
     * The title goes into the arguments Bundle, so it is still there when the framework recreates
     * the fragment.
     */
    public static ChartPreviewDialog newInstance(String title){
        ChartPreviewDialog f =new ChartPreviewDialog();
        Bundle bundle =new Bundle();
        bundle.putString("title",title);
        f.setArguments(bundle);
        return f;
    }

    LineChart _lineChart,_previewLineChart;

    Lines _lines;
    String _XUnit,_YUnit;

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chart_preview, null);
        LineChartPlus chart = v.findViewById(R.id.chart1);
        _lineChart = chart.get_lineChart();


        _previewLineChart = v.findViewById(R.id.chart2);
        _previewLineChart .registObserver(_lineChart);



        // This replays whatever an earlier setChartData call stored. _lineChart is now non-null,
        // so the chart branch runs; if setChartData was never called, nulls are passed.
        setChartData(_lines, _XUnit, _YUnit);
        _previewLineChart .notifyDataChanged_FromOb(_lineChart);

        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so no title or layout
        // is applied.
        if(getDialog() == null )
            return;

        Bundle mArgs = getArguments();
        String title = "";

        // Without arguments the title stays empty; a missing key still yields null from getString.
        if(mArgs != null)
            title = mArgs.getString("title");

        Dialog d = getDialog();
        d.setTitle(title);

        // MATCH_PARENT in both directions makes the dialog fill the window; the window exists by
        // onStart.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


    }



    /**
     * Called before onCreateView, this only stores the values, and the charts receive them later.
     */
    public void setChartData(Lines lines, String XUnit, String YUnit){
        _lines = lines;
        _XUnit = XUnit;
        _YUnit = YUnit;

        if(_lineChart != null){
            _lineChart.setLines(lines);
            _lineChart.get_XAxis().set_unit(XUnit);
            _lineChart.get_YAxis().set_unit(YUnit);


            HighLight highLight = _lineChart.get_HighLight();
            highLight.setEnable(true);
            // Highlight labels prefix the raw double, so 2.5 displays as "X:2.5".
            highLight.setxValueAdapter(new IValueAdapter() {
                @Override
                public String value2String(double v) {
                    return "X:" + v;
                }
            });

            highLight.setyValueAdapter(new IValueAdapter() {
                @Override
                public String value2String(double v) {
                    return "Y:" + v;
                }
            });

            _previewLineChart.notifyDataChanged_FromOb(_lineChart);

        }




    }


}
