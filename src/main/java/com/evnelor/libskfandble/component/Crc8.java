/*
 * Computes a bitwise CRC-8, most significant bit first, one byte at a time.
 */
package com.evnelor.libskfandble.component;

/**
 * CRC-8 of a whole frame (polynomial 0x07, initial value 0, no reflection). The caller has put the
 * length byte into the CRC slot before calling; the sensor computes it the same way.
 */
public class Crc8 {
    public static byte calcCrc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // Shift left one bit and, when the top bit was set, XOR in the polynomial; the
                // mask keeps crc to 8 bits.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
