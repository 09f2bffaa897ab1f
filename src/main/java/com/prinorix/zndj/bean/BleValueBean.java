/*
 * Value holder meant for Gson serialisation into the page's JSON.
 */
package com.prinorix.zndj.bean;

/**
 * One sampled value as the page receives it (Gson): its index, time in ms and value.
 */
public class BleValueBean {
    /**
     * Only read reflectively by Gson, hence no getters.
     */
    private int index;
    private long time;
    private double value;

    public BleValueBean(int index, long time, double value) {
        this.index = index;
        this.time = time;
        this.value = value;
    }
}
