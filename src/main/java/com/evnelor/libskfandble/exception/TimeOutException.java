/*
 * BleException for a read or write that timed out, with a default message.
 */
package com.evnelor.libskfandble.exception;

public class TimeOutException extends BleException {
    public TimeOutException() {
        this("读写数据超时！");
    }
    public TimeOutException(String s) {
        super(s);
    }


}
