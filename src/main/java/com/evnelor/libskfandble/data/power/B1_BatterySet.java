/*
 * Packs eight float calibration values into a 36-byte command frame: a four-byte header followed
 * by the 32 bytes built in the constructor.
 */
package com.evnelor.libskfandble.data.power;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.util.ByteUtil;

public class B1_BatterySet implements B1 {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD7;

    private byte                          cmdLen = 0x24;
    private byte                          verify = 0x05;
    private byte[]                        batteryPara   = new byte[32];

    /**
     * Each float takes four bytes in argument order, k0 at 0 and b0 at 4, up to b3 at 28; for
     * example k1 fills payload bytes 8 to 11, which become frame bytes 12 to 15.
     */
    public B1_BatterySet(float k0,float b0,float k1,float b1,float k2,float b2,float k3,float b3) {
        System.arraycopy(ByteUtil.float2bytes(k0), 0, batteryPara, 0, 4);
        System.arraycopy(ByteUtil.float2bytes(b0), 0, batteryPara, 4, 4);
        System.arraycopy(ByteUtil.float2bytes(k1), 0, batteryPara, 8, 4);
        System.arraycopy(ByteUtil.float2bytes(b1), 0, batteryPara, 12, 4);
        System.arraycopy(ByteUtil.float2bytes(k2), 0, batteryPara, 16, 4);
        System.arraycopy(ByteUtil.float2bytes(b2), 0, batteryPara, 20, 4);
        System.arraycopy(ByteUtil.float2bytes(k3), 0, batteryPara, 24, 4);
        System.arraycopy(ByteUtil.float2bytes(b3), 0, batteryPara, 28, 4);
    }

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[36];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        // 0x24 is 36, the full frame length including the header.
        bs[2] = bs[3] = cmdLen;
        System.arraycopy(batteryPara,0, bs, 4, batteryPara.length);
        // The checksum covers the header and all 32 payload bytes.
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
