/*
 * Parses the 0xBB/0xA0 header that comes before a bulk transfer, keeping bulkSize, bulkNum and
 * bulkLen as raw byte slices without turning them into numbers.
 */
package com.evnelor.libskfandble.data;

import com.evnelor.libskfandble.data.interfaces.BB;

public class BB_BulkHead implements BB {
    public static final byte mstCmd = (byte) 0xBB;//主模块发出的指令
    public static final byte extCmd = (byte) 0xA0;//扩展命令

    private byte cmdLen;
    private byte verify;
    private byte[] bulkSize;
    private byte[] bulkNum;
    private byte[] bulkLen;

    /**
     * All arrays stay null until the setters or bytes2Obj fill them.
     */
    public BB_BulkHead() {
    }

    public BB_BulkHead(byte[] data) {
        this.bytes2Obj(data);
    }

    /**
     * Copies bytes 4 to 7, 8 to 9 and 10 to 11, so data must hold at least 12 bytes or arraycopy
     * throws; cmdLen and verify are not filled here and keep whatever the setters gave.
     */
    @Override
    public void bytes2Obj(byte[] data) {
        this.bulkSize = new byte[4];
        System.arraycopy(data, 4, this.bulkSize, 0, 4);
        this.bulkNum = new byte[2];
        System.arraycopy(data, 8, this.bulkNum, 0, 2);
        this.bulkLen = new byte[2];
        System.arraycopy(data, 10, this.bulkLen, 0, 2);
    }

    public byte getCmdLen() {
        return cmdLen;
    }

    public void setCmdLen(byte cmdLen) {
        this.cmdLen = cmdLen;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte[] getBulkSize() {
        return bulkSize;
    }

    public void setBulkSize(byte[] bulkSize) {
        this.bulkSize = bulkSize;
    }

    public byte[] getBulkNum() {
        return bulkNum;
    }

    public void setBulkNum(byte[] bulkNum) {
        this.bulkNum = bulkNum;
    }

    public byte[] getBulkLen() {
        return bulkLen;
    }

    public void setBulkLen(byte[] bulkLen) {
        this.bulkLen = bulkLen;
    }
}
