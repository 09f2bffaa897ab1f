/*
 * Builds an eight-byte frame that sends one float sensitivity to the device: command bytes, length
 * byte, checksum byte, then the float's four bytes at offsets 4 to 7.
 */
package com.evnelor.libskfandble.data.modules;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.util.ByteUtil;

/**
 * 初始化传感器灵敏度
 * */
public class B1_SysInit implements B1 {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD1;

    private byte                          cmdLen = 0x08;
    private byte                          verify = 0x08;
    private byte[] sensorSensitivity;


    public B1_SysInit(float sensitivity) {
        sensorSensitivity = ByteUtil.float2bytes(sensitivity);
    }

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[8];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        System.arraycopy(sensorSensitivity, 0, bs, 4, 4);
        // The checksum is taken over the whole frame while byte 3 still holds the length copy,
        // then replaces it.
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
