/*
 * BleException for a lost Bluetooth connection; the no-argument constructor supplies a default
 * message.
 */
package com.evnelor.libskfandble.exception;

public class BleDisconnException extends BleException {
    public BleDisconnException() {
        this("蓝牙断开连接了！");
    }
    public BleDisconnException(String s) {
        super(s);
    }
}
