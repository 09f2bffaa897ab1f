/*
 * Holds a reply's code and message; it has no setters, so only reflective parsing can fill it.
 */
package com.prinorix.xintongyun.bean;

/**
 * The app server's answer without data.
 */
public class BaseResultBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
