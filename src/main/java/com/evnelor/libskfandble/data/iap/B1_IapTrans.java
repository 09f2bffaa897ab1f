/*
 * Wraps one firmware data packet in a frame led by 0xBF rather than 0xB1, with no command byte,
 * and getExtCmd returns 0; byte 1 carries length then checksum, bytes 2..3 the packet index and
 * the data follows from byte 4.
 */
package com.evnelor.libskfandble.data.iap;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

public class B1_IapTrans implements B1 {
    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xBF;


    /**
     * 校验位
     */
    private byte verify = 0x00;
    private byte[] pkgIndex;
    private byte[] data;

    @Override
    public byte getExtCmd() {
        return 0;
    }

    public B1_IapTrans(byte[] pkgIndex, byte[] data) {
        this.pkgIndex = pkgIndex;
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        byte[] msg = new byte[4 + data.length];
        msg[0] = mstCmd;
        // Byte 1 holds the frame length until the checksum replaces it; 16 data bytes give 20. The
        // cast keeps only the low eight bits, so 252 data bytes give 256, stored as 0.
        msg[1] = (byte) (4 + data.length);
        // pkgIndex must have at least two bytes; only the first two are copied.
        System.arraycopy(pkgIndex, 0, msg, 2, 2);
        System.arraycopy(data, 0, msg, 4, data.length);
        msg[1] = Crc8.calcCrc8(msg);
        return msg;

    }

    public byte[] getPkgIndex() {
        return pkgIndex;
    }

    public void setPkgIndex(byte[] pkgIndex) {
        this.pkgIndex = pkgIndex;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }


}
