/*
 * Builds the fixed 6-byte 0xB1/0xC3 frame that carries a 16-bit index, with a CRC-8 in byte 3; the
 * index comes from the constructor or setIndex and is read when toBytes runs.
 */
package com.evnelor.libskfandble.data;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_Retry implements B1 {
    public static final byte cmdLen = 6;
    public static final byte mstCmd = (byte) 0xB1;//主模块发出的指令
    public static final byte extCmd = (byte) 0xC3;//扩展命令
    private byte verify = 0;
    private short index;

    public B1_Retry(short index) {
        this.index=index;
    }
    @Override
    public byte[] toBytes() {

        // Byte 3 holds cmdLen while the CRC is computed over the whole frame, then the CRC
        // replaces it; the index goes low byte first, so 0x0102 is sent as 0x02, 0x01.
        byte[] temp = {mstCmd,
                extCmd,
                cmdLen,
                cmdLen,
                (byte) index,
                (byte) (index >> 8)};

        // crc byte
        temp[3] = Crc8.calcCrc8(temp);

        return temp;
    }

    public short getIndex() {
        return index;
    }

    public void setIndex(short index) {
        this.index = index;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
