/*
 * Holds four 4-byte factory values set through the setters and packs them into a 20-byte frame
 * after the header, command and length bytes, with the checksum replacing byte 3 last.
 */
package com.evnelor.libskfandble.data.factory;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_Factory_Set implements B1 {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xB1;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xD4;
    /**
     * 指令长度
     */
    private byte cmdLen = (byte) 0x14;
    /**
     * 校验位
     */
    private byte verify = 0;


    @Override
    public byte getExtCmd() {
        return (extCmd);
    }

    /**
     * 硬件版本  4B
     */
    private byte[] hardwareVer;
    /**
     * 序列号  4B
     */
    private byte[] sn;
    /**
     * 出厂日期    4B
     */
    private byte[] date;
    /**
     * QC号   4B
     */
    private byte[] QCID;

    public byte[] getSn() {
        return sn;
    }

    public void setSn(byte[] sn) {
        this.sn = sn;
    }

    public byte[] getHardwareVer() {
        return hardwareVer;
    }

    public void setHardwareVer(byte[] hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    public byte[] getDate() {
        return date;
    }

    public void setDate(byte[] date) {
        this.date = date;
    }

    public byte[] getQCID() {
        return QCID;
    }

    public void setQCID(byte[] QCID) {
        this.QCID = QCID;
    }

    @Override
    public byte[] toBytes() {
        // Layout: hardware version at 4..7, serial number at 8..11, date at 12..15 and QC number
        // at 16..19; 0x14 is the frame size, 20.
        byte[] msg = new byte[20];
        msg[0] = mstCmd;
        msg[1] = extCmd;
        msg[2] = msg[3] = cmdLen;
        // Every field must be set to an array of at least four bytes before calling, else
        // arraycopy throws; only the first four bytes of each are copied.
        System.arraycopy(hardwareVer, 0, msg, 4, 4);
        System.arraycopy(sn, 0, msg, 8, 4);
        System.arraycopy(date, 0, msg, 12, 4);
        System.arraycopy(QCID, 0, msg, 16, 4);
        msg[3] = Crc8.calcCrc8(msg);
        return msg;
    }
}
