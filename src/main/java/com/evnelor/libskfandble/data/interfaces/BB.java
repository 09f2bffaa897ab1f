/*
 * Interface for filling an object from a received byte array frame.
 */
package com.evnelor.libskfandble.data.interfaces;

/**
 * 字节数组数据转成自身
 * */
public interface BB {
    void bytes2Obj(byte[] bytes);
}
