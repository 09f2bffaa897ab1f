/*
 * Requests product information with info type 0x01 in a five-byte frame and decodes the reply's
 * payload into a name string.
 */
package com.evnelor.libskfandble.data.productId;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1_BB;

public class B1_ProductId implements B1_BB {

    public static final byte mstCmd   = (byte) 0xB1;
    public static final byte extCmd   = (byte) 0xC1;

    private byte                          cmdLen = 0x05;
    private byte                          verify = 0x05;
    private byte                          infoType = 0x01;
    String name = "";

    @Override
    public byte[] toBytes() {
        byte[] bs = new byte[5];
        bs[0] = mstCmd;
        bs[1] = extCmd;
        bs[2] = bs[3] = cmdLen;
        bs[4] = infoType;
        bs[3] = Crc8.calcCrc8(bs);
        return bs;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // Everything after the four-byte header is the name; a reply under four bytes gives a
        // negative size and throws.
        byte[] nameBytes = new byte[bytes.length-4];
        System.arraycopy(bytes, 4, nameBytes, 0, bytes.length-4);
        // A one-byte payload, that is a five-byte reply, maps to the fixed name instead of being
        // decoded.
        if(nameBytes.length==1)
        {
            name = "SU-100A";
            return;
        }
        // Decoded with the platform default charset.
        name = new String(nameBytes);
    }

    public String getName() {
        return name;
    }
}
