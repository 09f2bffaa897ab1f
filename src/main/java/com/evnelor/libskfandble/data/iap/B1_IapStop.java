/*
 * Packs three 4-byte values from the constructor into a 16-byte E2 frame: size at bytes 4..7, CRC
 * value at 8..11 and version at 12..15, after the header and command bytes.
 */
package com.evnelor.libskfandble.data.iap;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_IapStop implements B1 {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xB1;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xE2;

    /**
     * 指令长度
     */
    public final static byte cmdLen = (byte) 0x00;
    /**
     * 校验位（指令长度）
     */
    private byte verify = 0x10;
    private byte[] codeSize;
    private byte[] codeCrc;
    private byte[] codeVer;

    @Override
    public byte getExtCmd() {
        return (extCmd);
    }

    public B1_IapStop

            (
                    byte[] codeSize
                    , byte[] codeCrc
                    , byte[] codeVer
            ) {
        this.codeSize = codeSize;
        this.codeCrc = codeCrc;
        this.codeVer = codeVer;
    }

    @Override
    public byte[] toBytes() {
        byte[] msg = new byte[16];
        msg[0] = mstCmd;
        msg[1] = extCmd;
        // The length written here is the literal 0x10, the frame size 16, not the cmdLen field;
        // byte 3 keeps it only until the checksum replaces it.
        msg[2] = msg[3] = (byte) 0x10;
        // Each array needs at least four bytes; only the first four are copied.
        System.arraycopy(codeSize, 0, msg, 4, 4);
        System.arraycopy(codeCrc, 0, msg, 8, 4);
        System.arraycopy(codeVer, 0, msg, 12, 4);
        msg[3] = Crc8.calcCrc8(msg);
        return msg;
    }
}
