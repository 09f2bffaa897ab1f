/*
 * Builds the six-byte channel-setting frame: the constructor turns three enable flags into a
 * channel count and a bit mask, and toBytes packs them after the header, command and length bytes,
 * then writes the checksum into byte 3.
 */
package com.evnelor.libskfandble.data.channel;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_ChannelSet implements B1 {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xB1;
    /**
     * 指令(通道设置)
     */
    public final static byte extCmd = (byte) 0xC7;

    private byte cmdLen = (byte) 0x06;//指令长度
    private byte verify = (byte) 0x06;//校验位（指令长度）
    private byte chNum = (byte) 0x03;//通道数目
    private byte channelNo = (byte) 0x07;//通道号

    /**
     * 通道数目为启用的通道个数，通道号按位组合（通道1=1，通道2=2，通道3=4）
     */
    public B1_ChannelSet(boolean ch1, boolean ch2, boolean ch3) {
        // Each enabled channel adds one to the count and its bit to the mask; for example ch1 and
        // ch3 give count 2 and mask 1+4=5, and no channels give 0 and 0.
        int num = 0;
        int no = 0;
        if (ch1) {
            num++;
            no += 1;
        }
        if (ch2) {
            num++;
            no += 2;
        }
        if (ch3) {
            num++;
            no += 4;
        }
        this.chNum = (byte) num;
        this.channelNo = (byte) no;
    }

    @Override
    public byte getExtCmd() {
        return (extCmd);
    }

    @Override
    public byte[] toBytes() {
        byte[] msg = new byte[6];
        msg[0] = mstCmd;
        msg[1] = extCmd;
        msg[2] = msg[3] = cmdLen;
        msg[4] = (chNum);
        msg[5] = (channelNo);
        msg[3] = Crc8.calcCrc8(msg);
        return msg;

    }
}
