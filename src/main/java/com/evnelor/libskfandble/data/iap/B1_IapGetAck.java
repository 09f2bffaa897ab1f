/*
 * Builds the four-byte E4 request with no payload; bytes 2 and 3 both get the length 4, and the
 * Crc8 result, computed while byte 3 still holds that length, then overwrites byte 3.
 */
package com.evnelor.libskfandble.data.iap;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_IapGetAck implements B1 {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xB1;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xE4;

    /**
     * 指令长度
     */
    public final static byte cmdLen = (byte) 0x04;
    /**
     * 校验位
     */
    private byte verify = 0;

    @Override
    public byte getExtCmd() {
        return (extCmd);
    }

    public B1_IapGetAck() {
    }

    @Override
    public byte[] toBytes() {
        byte[] msg = new byte[4];
        msg[0] = mstCmd;
        msg[1] = extCmd;
        msg[2] = msg[3] = cmdLen;
        msg[3] = Crc8.calcCrc8(msg);
        return msg;

    }
}
