/*
 * Base for screens that show one line chart with a single button. onCreateView inflates the shared
 * chart layout, keeps the chart and button, and routes button taps to btnAdvance, which is empty
 * here and may be overridden. Subclasses must supply setFragmentTitle, and the axis-unit setters
 * only act once the view exists.
 */
package com.prinorix.zndj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.prinorix.zndj.R;
import com.linheimx.app.library.charts.LineChart;

public abstract class BaseChartFragment extends Fragment {
    LineChart _LineChart;
    Button _BtnAdvance;
    String _title = "";

    /**
     * setFragmentTitle runs here, before any subclass field initializers have run, so an
     * implementation should rely only on base-class state such as set_title.
     */
    public BaseChartFragment() {
        setFragmentTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View chartView = inflater.inflate(R.layout.fragment_chart, container, false);

        _LineChart = chartView.findViewById(R.id.linechart);
        _BtnAdvance = chartView.findViewById(R.id.btn_advance);
        _BtnAdvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAdvance();
            }
        });
        return chartView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public abstract void setFragmentTitle();
    public String get_title() {
        return _title;
    }
    public void set_title(String _title) {
        this._title = _title;
    }
    public void setXUnit(String _xUnit) {
        if (_LineChart != null) {
            _LineChart.get_XAxis().set_unit(_xUnit);
            _LineChart.invalidate();
        }
    }

    /**
     * Before onCreateView the chart is null and the whole call is ignored. yunit is then not
     * recorded either, so getYunit keeps returning null.
     */
    public void setYunit(String _unit) {
        if (_LineChart != null) {
            this.yunit = _unit;
            _LineChart.get_YAxis().set_unit(_unit);
            _LineChart.invalidate();
        }
    }
    public String getYunit(){
        return yunit;
    }

    public void btnAdvance() {
    }

    String yunit;
}
