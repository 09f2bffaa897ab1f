// Stand-in for LChart (com.linheimx.app.library, not served by any registry): the entries of one line with
// their running range; the Y bounds may be widened by the caller (setmYMax/setmYMin).
package com.linheimx.app.library.data;

import java.util.ArrayList;
import java.util.List;

public class Line {
    private final List<Entry> entries = new ArrayList<>();
    private double mXMin, mXMax, mYMin, mYMax;
    private boolean drawCircle = true;
    private int circleR = 4;

    public void addEntry(Entry e) {
        // the first entry of an empty list (new, or cleared through getEntries()) starts the range
        if (entries.isEmpty()) {
            mXMin = mXMax = e.getX();
            mYMin = mYMax = e.getY();
        } else {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
        entries.add(e);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public double getmXMin() {
        return mXMin;
    }

    public double getmXMax() {
        return mXMax;
    }

    public double getmYMax() {
        return mYMax;
    }

    public void setmYMax(double mYMax) {
        this.mYMax = mYMax;
    }

    public double getmYMin() {
        return mYMin;
    }

    public void setmYMin(double mYMin) {
        this.mYMin = mYMin;
    }

    public boolean isDrawCircle() {
        return drawCircle;
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    public int getCircleR() {
        return circleR;
    }

    public void setCircleR(int circleR) {
        this.circleR = circleR;
    }
}
