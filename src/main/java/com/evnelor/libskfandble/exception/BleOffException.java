/*
 * BleException for Bluetooth being switched off, with a default message.
 */
package com.evnelor.libskfandble.exception;

public class BleOffException extends BleException {
    public BleOffException() {
        this("蓝牙被关闭了！");
    }
    public BleOffException(String s) {
        super(s);
    }
}
