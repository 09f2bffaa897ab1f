/*
 * Builds an eight-byte frame that sets a float speed value, checked against a lower bound of 600
 * when constructed.
 */
package com.evnelor.libskfandble.data.rpm;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.util.ByteUtil;

public class B1_RpmSet implements B1 {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xC5;

    private byte                          cmdLen = 0x08;
    private byte                          verify = 0x08;
    private byte[] value;

    public B1_RpmSet(float rpm) throws Exception {
        // 600 itself passes and 599.9 is rejected; NaN also passes because any comparison with it
        // is false.
        if(rpm < 600)
            throw new Exception("转速不能低于600");
        value = ByteUtil.float2bytes(rpm);
    }

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[8];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        System.arraycopy(value, 0, bs, 4, 4);
        // CRC8 is taken with the speed bytes already in place.
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
