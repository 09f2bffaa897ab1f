/*
 * BleException that handlers pass to onError when received data fails checks or decoding.
 */
package com.evnelor.libskfandble.exception;

public class DataWrongException extends BleException {
    public DataWrongException() {
        this("接收的数据检查不完整！");
    }
    public DataWrongException(String s) {
        super(s);
    }
}
