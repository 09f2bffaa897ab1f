/*
 * Checked base exception that several Bluetooth error types here extend.
 */
package com.evnelor.libskfandble.exception;

/**
 * 蓝牙 相关 错误
 */
public class BleException extends Exception{
    public BleException(){}
    public BleException(String s){
        super(s);
    }
}
