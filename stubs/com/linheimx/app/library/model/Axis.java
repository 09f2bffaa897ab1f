// Stand-in for LChart (com.linheimx.app.library, not served by any registry): an axis's unit and label adapter.
package com.linheimx.app.library.model;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

public abstract class Axis {
    private String unit = "";
    private IValueAdapter valueAdapter = new DefaultValueAdapter(1);

    public String get_unit() {
        return unit;
    }

    public void set_unit(String unit) {
        this.unit = unit == null ? "" : unit;
    }

    public IValueAdapter get_ValueAdapter() {
        return valueAdapter;
    }

    public void set_ValueAdapter(IValueAdapter valueAdapter) {
        this.valueAdapter = valueAdapter;
    }
}
