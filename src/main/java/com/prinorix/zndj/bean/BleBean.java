/*
 * Serializable result carrying the sampled values as a JSON string and the signal type.
 */
package com.prinorix.zndj.bean;

import java.io.Serializable;

/**
 * The result a collect screen returns to the page: the sampled values as JSON and the signal type.
 */
public class BleBean implements Serializable {
    /**
     * Serializable so it can travel as an Intent extra back to the caller.
     */
    public int type;
    private String json;

    public BleBean(String json, int type) {
        this.json = json;
        this.type = type;
    }

    public String getJson() {
        return json;
    }
}
