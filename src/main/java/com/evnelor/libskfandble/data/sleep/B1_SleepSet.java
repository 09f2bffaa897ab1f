/*
 * Builds a twelve-byte frame carrying two int values, sleep at offsets 4 to 7 and down at 8 to 11,
 * each converted by ByteUtil.int2bytes.
 */
package com.evnelor.libskfandble.data.sleep;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.util.ByteUtil;

public class B1_SleepSet implements B1 {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD6;

    private byte                          cmdLen = 0x0c;
    private byte                          verify = 0x05;
    private byte[] sleep = new byte[4];
    private byte[] down = new byte[4];

    public B1_SleepSet(int dataSleep, int dataDown) {
        // These replace the arrays allocated at the field declarations.
        sleep      = ByteUtil.int2bytes(dataSleep);
        down    = ByteUtil.int2bytes(dataDown);
    }

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[12];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        System.arraycopy(sleep, 0, bs, 4, 4);
        System.arraycopy(down, 0, bs, 8, 4);
        // The checksum is computed after both values are copied, with byte 3 holding the length
        // 0x0c.
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }


    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
