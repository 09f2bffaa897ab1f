package com.evnelor.libskfandble.data.interfaces;

/**
 * 蓝牙协议封装类
 * toBytes 把数据转成字节数组
 * getExtCmd 获取命令扩展部分
 * */
public interface B1 {
    /**
     * Implementations lay out bytes 0-3 as master command, extension command, length and CRC.
     */
    byte[] toBytes();
    byte getExtCmd();
}
