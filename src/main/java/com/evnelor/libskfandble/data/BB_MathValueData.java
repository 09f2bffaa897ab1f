/*
 * Parses a 0xBB/0xA1 reply that carries one measured value, keeping bytes 4 to 7 as a raw 4-byte
 * array for the caller to decode.
 */
package com.evnelor.libskfandble.data;

import com.evnelor.libskfandble.data.interfaces.BB;

/**
 * 数字量传输实体类
 */
public class BB_MathValueData implements BB {
    public static final byte mstCmd = (byte) 0xBB;//主模块发出的指令
    public static final byte extCmd = (byte) 0xA1;//扩展命令

    public byte cmdLen;
    private byte verify;
    private byte[] mathValue;

    public BB_MathValueData() {
    }

    public BB_MathValueData(byte[] data) {
        this.bytes2Obj(data);
    }

    @Override
    /*
     * 将来自模块返回的数据转换为实体类
     */
    public void bytes2Obj(byte[] data) {
        // data must hold at least 8 bytes; only the value bytes are copied, so cmdLen and verify
        // are set only through the setters.
        this.mathValue = new byte[4];
        System.arraycopy(data, 4, this.mathValue, 0, 4);
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte[] getMathValue() {
        return mathValue;
    }

    public void setMathValue(byte[] mathValue) {
        this.mathValue = mathValue;
    }

    public byte getCmdLen() {
        return cmdLen;
    }

    public void setCmdLen(byte cmdLen) {
        this.cmdLen = cmdLen;
    }
}
