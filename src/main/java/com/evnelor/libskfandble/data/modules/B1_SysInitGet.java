/*
 * Requests the stored sensitivity with a four-byte header-only frame, and reads the reply's four
 * value bytes back as raw bytes.
 */
package com.evnelor.libskfandble.data.modules;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1_BB;

public class B1_SysInitGet implements B1_BB {
    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xD0;

    private byte                          cmdLen = 0x04;
    private byte                          verify = 0x04;
    private byte[] sensorSensitivity;

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[4];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        // Checksum over the header while byte 3 still equals the length 0x04, then written into
        // byte 3.
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }

    public byte[] getSensorSensitivity() {
        return sensorSensitivity;
    }

    public void setSensorSensitivity(byte[] sensorSensitivity) {
        this.sensorSensitivity = sensorSensitivity;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // A fresh array per call; the value stays null until a reply is parsed, and a reply
        // shorter than eight bytes makes arraycopy throw.
        sensorSensitivity = new byte[4];
        System.arraycopy(bytes, 4, sensorSensitivity, 0, 4);
    }
}
