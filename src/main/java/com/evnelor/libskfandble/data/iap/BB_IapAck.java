/*
 * Parses an 0xBB acknowledgement: bytes2Obj, also run by the array constructor, keeps only byte 4
 * of the reply as the state, so the reply needs at least five bytes.
 */
package com.evnelor.libskfandble.data.iap;

import com.evnelor.libskfandble.data.interfaces.BB;

public class BB_IapAck implements BB {

    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xBB;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xB3;
    private byte verify = 0;
    private byte state = 0;


    public BB_IapAck() {

    }

    public BB_IapAck(byte[] data) {
        bytes2Obj(data);
    }

    @Override
    public void bytes2Obj(byte[] data) {
        state = data[4];
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }
}
