/*
 * Builds the 4-byte 0xB1/0xCF request with no payload; its only variable byte is the CRC-8,
 * computed over the header with cmdLen in byte 3 and then written into byte 3.
 */
package com.evnelor.libskfandble.data;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_SampleData_TmpEx implements B1 {
    public static final byte cmdLen = 4;
    public static final byte mstCmd = (byte) 0xB1;//主模块发出的指令
    public static final byte extCmd = (byte) 0xCF;//扩展命令
    private byte verify = 0;

    @Override
    public byte[] toBytes() {

        byte[] temp = {mstCmd,
                extCmd,
                cmdLen,
                cmdLen};

        // crc byte
        temp[3] = Crc8.calcCrc8(temp);

        return temp;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
