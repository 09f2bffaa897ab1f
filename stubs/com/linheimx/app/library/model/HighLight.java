// Stand-in for LChart (com.linheimx.app.library, not served by any registry): the tapped point's crosshair
// and its labels.
package com.linheimx.app.library.model;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

public class HighLight {
    private boolean enable;
    private IValueAdapter xValueAdapter = new DefaultValueAdapter(2);
    private IValueAdapter yValueAdapter = new DefaultValueAdapter(2);

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public IValueAdapter getxValueAdapter() {
        return xValueAdapter;
    }

    public void setxValueAdapter(IValueAdapter xValueAdapter) {
        this.xValueAdapter = xValueAdapter;
    }

    public IValueAdapter getyValueAdapter() {
        return yValueAdapter;
    }

    public void setyValueAdapter(IValueAdapter yValueAdapter) {
        this.yValueAdapter = yValueAdapter;
    }
}
