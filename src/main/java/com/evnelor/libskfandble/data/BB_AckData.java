/*
 * Parses a 0xBB/0xAF acknowledgement from the module: the constructor calls bytes2Obj, which keeps
 * the checksum byte and the status byte, and the status is compared against the ErrorCode
 * constants.
 */
package com.evnelor.libskfandble.data;

import com.evnelor.libskfandble.data.interfaces.BB;

public class BB_AckData implements BB {
    public static final byte cmdLen = 5;
    public static final byte mstCmd = (byte) 0xBB;//主模块发出的指令
    public static final byte extCmd = (byte) 0xAF;//扩展命令
    private byte verify;
    private byte state;//0x00,0x01(命令长度错误),0x02(校验和错误),0x03(命令超时),0x04(未知错误),0x05(忙状态,表示正处于采样过程)

    public BB_AckData(byte[] data) {
        this.bytes2Obj(data);
    }

    /**
     * Reads only indices 3 and 4, so the array must hold at least 5 bytes; the checksum is stored
     * as it arrives, and the header and length bytes are not read.
     */
    @Override
    public void bytes2Obj(byte[] data) {
        this.verify = data[3];
        this.state = data[4];
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * Values for the state byte; codes 0 to 5 match the comment on state, and codes 6 to 0x0D go
     * beyond that list.
     */
    public static final class ErrorCode {
        public static final byte SE_OK = (byte) 0x00;
        public static final byte SE_ERR_LEN = (byte) 0x01;
        public static final byte SE_ERR_VERIFY = (byte) 0x02;
        public static final byte SE_ERR_TIMOUT = (byte) 0x03;
        public static final byte SE_ERR_UNKNOW = (byte) 0x04;
        public static final byte SE_ERR_BUSY = (byte) 0x05;
        public static final byte SE_ERR_INIT = (byte) 0x06;
        public static final byte SE_ERR_LOWPOWER = (byte) 0x07;
        public static final byte SE_ERR_HIGHTEMP = (byte) 0x08;
        public static final byte SE_ERR_MCU = (byte) 0x09;
        public static final byte SE_ERR_ADOVLOAD = (byte) 0x0A;
        public static final byte SE_ERR_ADTIMOUT = (byte) 0x0B;
        public static final byte SE_ERR_BLE = (byte) 0x0C;
        public static final byte SE_NULL = (byte) 0x0D;
 }
}
