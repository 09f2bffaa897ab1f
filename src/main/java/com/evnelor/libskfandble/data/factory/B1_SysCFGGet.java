package com.evnelor.libskfandble.data.factory;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1_BB;

/**
 * 上位机向模块发送获取出产信息指令
 */
public class B1_SysCFGGet implements B1_BB {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xB1;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xD3;
    /**
     * 指令长度
     */
    private byte cmdLen = (byte) 0x04;
    /**
     * 校验位（指令长度）
     */
    private byte verify = 0x04;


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


    @Override
    public byte[] toBytes() {
        // The request has no payload. The four fields are filled only by bytes2Obj from the reply.
        byte[] msg = new byte[4];
        msg[0] = mstCmd;
        msg[1] = extCmd;
        msg[2] = msg[3] = cmdLen;
        msg[3] = Crc8.calcCrc8(msg);
        return msg;

    }

    /**
     * The reply must hold at least 20 bytes. Each call allocates new arrays, so arrays returned
     * earlier by the getters keep their old values.
     */
    @Override
    public void bytes2Obj(byte[] data) {
        System.arraycopy(data, 4, hardwareVer = new byte[4], 0, 4);
        System.arraycopy(data, 8, sn = new byte[4], 0, 4);
        System.arraycopy(data, 12, date = new byte[4], 0, 4);
        System.arraycopy(data, 16, QCID = new byte[4], 0, 4);
    }

    public byte[] getDate() {
        return date;
    }

    public void setDate(byte[] date) {
        this.date = date;
    }

    public byte[] getHardwareVer() {
        return hardwareVer;
    }
}
