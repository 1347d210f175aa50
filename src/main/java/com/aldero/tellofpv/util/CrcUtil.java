package com.aldero.tellofpv.util;

import java.nio.ByteBuffer;

/**
 * Checksums of the drone's control frames: a CRC-8 over the frame header and a CRC-16 over the
 * whole frame before its trailer. Both run over the buffer from index 0 up to its position and
 * leave the position where it was, so a writer can put the checksum next and a reader can read
 * the received one next.
 */
public class CrcUtil {

    private static final int CRC8_POLY = 0x8C;     // x^8+x^5+x^4+1, bit-reversed
    private static final int CRC8_INIT = 0x77;
    private static final int CRC16_POLY = 0x8408;  // x^16+x^12+x^5+1, bit-reversed
    private static final int CRC16_INIT = 0x3692;

    public static byte crc8(ByteBuffer buffer) {
        int crc = CRC8_INIT;
        // Absolute get(i) leaves the position, which marks the end of the covered bytes,
        // untouched.
        for (int i = 0; i < buffer.position(); i++) {
            // & 0xFF stops a negative byte from sign-extending into the upper bits.
            crc ^= buffer.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Reflected, low-bit-first form: shift right, and XOR in the reversed polynomial
                // when a 1 bit drops out.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ CRC8_POLY : crc >>> 1;
            }
        }
        return (byte) crc;
    }

    public static short crc16(ByteBuffer buffer) {
        int crc = CRC16_INIT;
        for (int i = 0; i < buffer.position(); i++) {
            crc ^= buffer.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ CRC16_POLY : crc >>> 1;
            }
        }
        // The cast keeps the 16-bit value. A result of 0x8000 or above comes out negative as a
        // short.
        return (short) crc;
    }
}
