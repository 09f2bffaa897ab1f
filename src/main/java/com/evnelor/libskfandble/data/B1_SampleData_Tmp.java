/*
 * Builds the 8-byte 0xB1/0xC4 temperature request; its payload is the emissivity float, fixed at
 * 1.0 because nothing here changes it, as the four bytes from ByteUtil.float2bytes.
 */
package com.evnelor.libskfandble.data;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.util.ByteUtil;

public class B1_SampleData_Tmp implements B1 {
    public static final byte cmdLen = 8;
    public static final byte mstCmd = (byte) 0xB1;//主模块发出的指令
    public static final byte extCmd = (byte) 0xC4;//扩展命令
    private byte verify = 0;
    private float emissivity = 1.0f;

    @Override
    public byte[] toBytes() {

        byte []ftmp=ByteUtil.float2bytes(emissivity);

        // The CRC is computed with cmdLen still in byte 3, then stored there.
        byte[] temp = {mstCmd,
                extCmd,
                cmdLen,
                cmdLen,
                ftmp[0],
                ftmp[1],
                ftmp[2],
                ftmp[3]};

        // crc byte
        temp[3] = Crc8.calcCrc8(temp);

        return temp;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
