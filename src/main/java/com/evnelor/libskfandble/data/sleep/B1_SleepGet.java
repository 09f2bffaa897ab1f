/*
 * Sends a four-byte request and parses the reply into two four-byte values, keeping both the raw
 * bytes and their int forms from ByteUtil.bytes2int.
 */
package com.evnelor.libskfandble.data.sleep;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1_BB;
import com.evnelor.libskfandble.util.ByteUtil;

public class B1_SleepGet implements B1_BB {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD8;

    private byte                          cmdLen = 0x04;
    private byte                          verify = 0x05;
    /**
     * Allocated once and refilled in place by each bytes2Obj call, so arrays returned by the
     * getters change when the next reply is parsed.
     */
    private byte[] sleep = new byte[4];
    private byte[] down = new byte[4];

    private int intSleep;
    private int intDown;

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[4];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }


    @Override
    public void bytes2Obj(byte[] bytes) {
        // Reply bytes 4 to 7 are the sleep value and 8 to 11 the down value; a reply under twelve
        // bytes makes arraycopy throw.
        System.arraycopy(bytes, 4, sleep, 0, 4);
        System.arraycopy(bytes, 8, down, 0, 4);
        intSleep = ByteUtil.bytes2int(sleep);
        intDown = ByteUtil.bytes2int(down);
    }

    public byte[] getSleep() {
        return sleep;
    }

    public void setSleep(byte[] sleep) {
        this.sleep = sleep;
    }

    public byte[] getDown() {
        return down;
    }

    public void setDown(byte[] down) {
        this.down = down;
    }

    public int getIntDown() {
        return intDown;
    }

    /**
     * The int setters leave the byte arrays as they are, so the two forms can differ after a set.
     */
    public void setIntDown(int intDown) {
        this.intDown = intDown;
    }

    public int getIntSleep() {
        return intSleep;
    }

    public void setIntSleep(int intSleep) {
        this.intSleep = intSleep;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
