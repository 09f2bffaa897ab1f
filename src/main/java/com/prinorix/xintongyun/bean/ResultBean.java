/*
 * Generic reply wrapper; T is the payload type, so each call site chooses what the data is parsed
 * into.
 */
package com.prinorix.xintongyun.bean;

/**
 * The app server's answer: a code, a message and the data.
 */
public class ResultBean<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
