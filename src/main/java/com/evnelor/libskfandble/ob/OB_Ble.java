/*
 * Four Bluetooth states, each mapped by msg() to a fixed display message.
 */
package com.evnelor.libskfandble.ob;

public enum OB_Ble {
    ON, OFF, Conn_No_Location, Conn_No_GPS;

    public String msg() {
        // Each of the four constants has a branch, so this empty default only survives for a
        // constant added without one.
        String msg = "";
        if (this == Conn_No_Location) msg = "位置权限未授予！";
        else if (this == Conn_No_GPS) msg = "请先启用GPS位置！";
        else if (this == ON) msg = "蓝牙开启状态";
        else if (this == OFF) msg = "蓝牙关闭状态";
        return msg;
    }
}
