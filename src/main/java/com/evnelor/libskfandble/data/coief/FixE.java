/*
 * Builds a four-byte frame with no payload: header byte, command byte and the length 4 in bytes 2
 * and 3, after which byte 3 is replaced by the Crc8 result computed over the frame as it stands.
 */
package com.evnelor.libskfandble.data.coief;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class FixE implements B1 {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xB1;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xDA;
    private byte cmdLen = (byte) 4;//指令长度
    private byte verify = (byte) 0x04;//校验位（指令长度）

    @Override
    public byte getExtCmd() {
        return (extCmd);
    }

    public FixE() {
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
