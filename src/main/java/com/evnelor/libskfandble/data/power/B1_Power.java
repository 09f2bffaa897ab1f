/*
 * Sends a one-byte type selector in a five-byte frame, and reads a four-byte power value from the
 * reply as raw bytes.
 */
package com.evnelor.libskfandble.data.power;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1_BB;

public class B1_Power implements B1_BB {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD5;

    private byte                          cmdLen = 0x05;
    private byte                          verify = 0x05;
    private byte                          type;
    private byte[]                        power;

    /**
     * Selector values 0, 1 and 2 for the constructor, which does not check its argument.
     */
    public static class TYPE{
        public static byte TYPE_0 = 0x00;
        public static byte TYPE_1 = 0x01;
        public static byte TYPE_2 = 0x02;
    }

    public B1_Power(byte t) {
        type = t;
    }

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[5];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        bs[4] = type;
        // Byte 4 is set before the checksum so the CRC8 covers the type.
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }

    public byte[] getPower() {
        return power;
    }

    public void setPower(byte[] power) {
        this.power = power;
    }
    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // Reply bytes 4 to 7 are copied; a reply under eight bytes makes arraycopy throw.
        power = new byte[4];
        System.arraycopy(bytes, 4, power, 0, 4);
    }
}
