/*
 * Builds the four-byte request frame for the battery reading: command bytes at 0 and 1, length
 * 0x04 at 2, and a CRC8 at 3 computed while byte 3 is still set to the length.
 */
package com.evnelor.libskfandble.data.power;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_BatteryGet implements B1 {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD9;

    private byte                          cmdLen = 0x04;
    private byte                          verify = 0x05;

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[4];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }


    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
