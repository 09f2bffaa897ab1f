/*
 * Parses the acknowledgement for a data packet: bytes2Obj, also run by the array constructor,
 * takes the packet index from bytes 4..5 and a two-byte state from 6..7, so the reply needs eight
 * bytes.
 */
package com.evnelor.libskfandble.data.iap;

import com.evnelor.libskfandble.data.interfaces.BB;

public class BB_IapTransAck implements BB {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xBB;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xEF;
    /**
     * 指令长度
     */
    public final static byte cmdLen = (byte) 0x08;

    /**
     * 校验值
     */
    private byte verify = 0;
    private byte[] pkgIndex;
    /**
     * 传输状态
     */
    private byte[] state;

    public BB_IapTransAck() {

    }

    public BB_IapTransAck(byte[] data) {
        bytes2Obj(data);
    }

    @Override
    public void bytes2Obj(byte[] data) {
        // Fresh arrays each call, so arrays got earlier keep their old values; before any parse,
        // as after the no-argument constructor, both getters return null.
        pkgIndex = new byte[2];
        System.arraycopy(data, 4, pkgIndex, 0, 2);
        state = new byte[2];
        System.arraycopy(data, 6, state, 0, 2);
    }

    public byte[] getState() {
        return state;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    public byte[] getPkgIndex() {
        return pkgIndex;
    }

    public void setPkgIndex(byte[] pkgIndex) {
        this.pkgIndex = pkgIndex;
    }
}
