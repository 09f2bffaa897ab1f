// Stand-in for LChart (com.linheimx.app.library, not served by any registry): a rectangle in data units.
package com.linheimx.app.library.utils;

public class RectD {
    public double left, top, right, bottom;

    public RectD() {
    }

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double width() {
        return right - left;
    }

    public double height() {
        return top - bottom;
    }
}
