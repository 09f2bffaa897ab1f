/*
 * Builds a variable-length frame with a six-byte password at offsets 4 to 9 and the SSID bytes
 * from offset 10.
 */
package com.evnelor.libskfandble.data.pwd;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

/**
 * 设置设备对应 wifi ssid 和 passwd
 * */
public class B1_SET implements B1 {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD2;

    private byte                          cmdLen = 0x00;
    private byte                          verify = 0x00;
    private byte[] ssid;
    private byte[] passwd;

    /**
     * Leaves both arrays null, so the setters must run before toBytes.
     */
    public B1_SET() {
    }

    public B1_SET(byte[] ssid, byte[] passwd) {
        this.ssid = ssid;
        this.passwd = passwd;
    }

    public byte[] getPasswd() {
        return passwd;
    }

    public void setPasswd(byte[] passwd) {
        this.passwd = passwd;
    }

    public byte[] getSsid() {
        return ssid;
    }

    public void setSsid(byte[] ssid) {
        this.ssid = ssid;
    }

    @Override
    public byte[] toBytes() {
        // Length is 10 plus the SSID length, so an 8-byte SSID gives 18, or 0x12; past 245 bytes
        // the cast keeps only the low eight bits.
        cmdLen = (byte)(10+ssid.length);
        byte[] bs = new byte[10+ssid.length];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        // Only the first six password bytes are sent; a shorter array makes arraycopy throw.
        System.arraycopy(passwd, 0, bs, 4, 6);
        System.arraycopy(ssid, 0, bs, 10, ssid.length);
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }
}
