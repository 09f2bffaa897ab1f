/*
 * Converts between little-endian byte arrays and float, short and int values, and between bytes
 * and hex text. It also checks incoming packets: byte 0 must be 0xBB, byte 2 must equal the total
 * length, and byte 3 must match a CRC8 computed with byte 3 replaced by that length byte.
 */
package com.evnelor.libskfandble.util;

import com.evnelor.libskfandble.component.Crc8;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtil {
    /**
     * Log tag for the rejection messages in check_packageRight.
     */
    private static final String TAG=ByteUtil.class.getSimpleName();
    /**
     * Prints the little-endian bytes of 3832 (0x0EF8), "f80e0000", through the side effect of
     * int2bytes.
     */
    public static void main(String[] args) {
        int2bytes(3832);
    }
    /**
     * Up to four input bytes fill the buffer from the low-order end; missing bytes read as zero,
     * and more than four overflow the buffer.
     */
    public static float bytes2float(byte[] bs) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
        // put advances the position, so the rewind that follows must come before the read, which
        // would otherwise underflow.
        byteBuffer.put(bs);
        ((Buffer) byteBuffer).rewind();
        return byteBuffer.getFloat();
    }
    public static byte[] float2bytes(float f){
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putFloat(f);
        return buf.array();
    }
    public static byte[] short2bytes(short f){
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(f);
        return buf.array();
    }
    /**
     * Same scheme with two bytes: {0x34, 0x12} gives 0x1234.
     */
    public static short bytes2short(byte[] bs) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(2).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(bs);
        ((Buffer) byteBuffer).rewind();
        return byteBuffer.getShort();
    }
    /**
     * E.g. {0x01, 0x02} leaves the upper bytes zero and gives 0x0201 = 513.
     */
    public static int bytes2int(byte[] bs) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(bs);
        ((Buffer) byteBuffer).rewind();
        return byteBuffer.getInt();
    }
    /**
     * Besides returning the four bytes, prints them in hex to standard output on every call.
     */
    public static byte[] int2bytes(int f){
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(f);
        byte[] a = buf.array();
        System.out.println(bytesToHexString(a));
        return a;
    }

    /**
     * Lowercase, two digits per byte: byte -1 masks to 0xFF and gives "ff", while 5 gets a leading
     * zero, "05"; null or empty input returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static boolean check_packageRight(byte[] incomingData) {
        // The length check alone also covers null and empty input; bytes 0 to 3 are read below, so
        // at least four are needed.
        if (incomingData == null || incomingData.length==0 ||incomingData.length < 4) {
            String dataStr = incomingData != null ? bytesToHexString(incomingData) : "";
            LogWrapper.e(TAG, "chekeData: bytes 有问题（null, 0,<4），丢弃！"+dataStr);
            return false;
        } else {
            byte realHead = incomingData[0];
            if (realHead != (byte) 0xBB) {
                LogWrapper.e(TAG, "chekeData: 包头不是0xBB,丢弃！");
                return false;
            }

            //报文中的长度应等于实际收到的数据总长度
            int totalLength = incomingData.length;
            // Only the low eight bits of the real length are compared, so a 260-byte packet
            // matches a length byte of 4.
            byte realLen = (byte) totalLength;
            byte bLen = incomingData[2];  //显示的长度
            if (bLen != realLen) {   //实际收到的数据长度不等于报文中说明的长度
                LogWrapper.e(TAG, "chekeData: 数据长度检查不一致,丢弃！");
                return false;
            }

            // 校验位先用长度字节代替，再计算crc8
            byte oldCRC = incomingData[3];
            // Restored after the check, so the caller's byte 3 still holds the CRC.
            incomingData[3] = bLen;
            // The CRC runs over the whole array, bytes 0 to 2 included, with the substituted byte
            // 3.
            byte newCRC = Crc8.calcCrc8(incomingData);
            incomingData[3] = oldCRC;
            if (oldCRC != newCRC) {
                LogWrapper.e(TAG, "chekeData:crc8校验,丢弃！  newCRC:" + bytesToHexString(new byte[]{newCRC}));
                return false;
            }
        }

        return true;
    }

    /**
     * Odd-length input drops its last character because len rounds down; e.g. "0aFF" gives {0x0a,
     * (byte) 0xFF}.
     */
    public static byte[] hexString2Bytes(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] hexChars = hex.toCharArray();

        for (int i = 0, j = 0; i < result.length; i++) {
            int high = parse(hexChars[j++]) & 0x0f;
            int low = parse(hexChars[j++]) & 0x0f;
            result[i] = (byte) (high << 4 | low);
        }
        return result;
    }

    /**
     * No validation: the masks map every character to some nibble, so 'g' becomes 0 instead of
     * failing.
     */
    private static int parse(char c) {
        if (c >= 'a') {
            return (c - 'a' + 0x0a) & 0x0f;
        } else if (c >= 'A') {
            return (c - 'A' + 0x0a) & 0x0f;
        } else {
            return (c - '0') & 0x0f;
        }
    }
}
