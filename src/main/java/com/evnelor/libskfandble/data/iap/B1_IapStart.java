/*
 * Packs two 2-byte values given to the constructor into an eight-byte E1 frame after the header,
 * command and length bytes, with the checksum written over byte 3 last.
 */
package com.evnelor.libskfandble.data.iap;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_IapStart implements B1 {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xB1;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xE1;

    /**
     * 指令长度
     */
    public final static byte cmdLen = (byte) 0x08;
    /**
     * 校验位
     */
    private byte verify = 0;
    private byte[] bulkTransSize;
    private byte[] bulkIndexMax;

    @Override
    public byte getExtCmd() {
        return (extCmd);
    }

    public B1_IapStart
            (
                    byte[] bulkTransSize
                    , byte[] bulkIndexMax
            ) {
        // The arrays are stored by reference, so changing them before toBytes changes the frame.
        this.bulkIndexMax = bulkIndexMax;
        this.bulkTransSize = bulkTransSize;
    }

    @Override
    public byte[] toBytes() {
        byte[] msg = new byte[8];
        msg[0] = mstCmd;
        msg[1] = extCmd;
        msg[2] = msg[3] = cmdLen;
        // Each array must have at least two bytes; only indexes 0 and 1 are sent, in array order.
        msg[4] = bulkTransSize[0];
        msg[5] = bulkTransSize[1];
        msg[6] = bulkIndexMax[0];
        msg[7] = bulkIndexMax[1];
        msg[3] = Crc8.calcCrc8(msg);
        return msg;

    }
}
