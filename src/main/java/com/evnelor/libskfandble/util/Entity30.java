package com.evnelor.libskfandble.util;

/**
 * Holds a long date and a float value, plus an index that the two-argument constructor leaves at
 * 0; index has no getter and appears only in toString.
 */
public class Entity30 {
    private long date;
    private float f;
    private int index;

    public Entity30(int index, long date, float f) {
        this.date = date;
        this.f = f;
        this.index = index;
    }

    public Entity30(long date, float f) {
        this.date = date;
        this.f = f;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public float getF() {
        return f;
    }

    public void setF(float f) {
        this.f = f;
    }

    @Override
    public String toString() {
        return "Entity30{" +
                "index=" + index +
                ", date=" + date +
                ", f=" + f +
                '}';
    }
}
