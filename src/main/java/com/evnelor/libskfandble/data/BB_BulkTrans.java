/*
 * Parses one 0xBB bulk data packet, keeping its two-byte index and the payload after it; the four
 * extended-command constants 0xA2 to 0xA5 are declared here, but bytes2Obj does not read byte 1.
 */
package com.evnelor.libskfandble.data;

import com.evnelor.libskfandble.data.interfaces.BB;

public class BB_BulkTrans implements BB {
    public static final byte mstCmd = (byte) 0xBB;//主模块发出的指令
    public static final byte extCmd_2 = (byte) 0xA2;//扩展命令
    public static final byte extCmd_3 = (byte) 0xA3;//扩展命令
    public static final byte extCmd_4 = (byte) 0xA4;//扩展命令
    public static final byte extCmd_5 = (byte) 0xA5;//扩展命令

    private byte cmdLen;
    private byte verify;
    private byte[] bulkIndex;
    private byte[] data;

    public BB_BulkTrans() {
    }

    public BB_BulkTrans(byte[] data) {
        this.bytes2Obj(data);
    }

    @Override
    public void bytes2Obj(byte[] data) {
        // length and checksum are read from the packet but not stored in the fields
        byte cmdLen = data[2];
        byte verify = data[3];
        this.bulkIndex = new byte[2];
        System.arraycopy(data, 4, this.bulkIndex, 0, 2);
        // The payload size is the length byte minus the 6 header bytes, so a length of 26 copies
        // 20 bytes starting at index 6. The length is a signed byte, so only lengths from 6 to 127
        // work; anything smaller gives a negative array size, which throws.
        this.data = new byte[cmdLen - 6];
        System.arraycopy(data, 6, this.data, 0, cmdLen - 6);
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

    public byte[] getBulkIndex() {
        return bulkIndex;
    }

    public void setBulkIndex(byte[] bulkIndex) {
        this.bulkIndex = bulkIndex;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
