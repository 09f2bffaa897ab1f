// Stand-in for LChart (com.linheimx.app.library, not served by any registry): one point of a line.
package com.linheimx.app.library.data;

public class Entry {
    private final double x, y;

    public Entry(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
