package com.aldero.tellofpv.util;

import java.nio.ByteBuffer;

/**
 * Hex and bit renderings of bytes and buffers for logs and diagnostics. Buffers are read from
 * their position to their limit without moving the position.
 */
public class HexDump {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex digits, e.g. 12 gives "0C".
     */
    public static String toHex(byte b) {
        // & 0xF on both nibbles keeps the sign bits of a negative byte out of the index; e.g. -1
        // gives "FF".
        return new String(new char[]{DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF]});
    }

    /**
     * The remaining bytes as hex pairs separated by spaces, e.g. "CC 58 00".
     */
    public static String toHex(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder();
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            // A space goes before every pair except the first, so there is no trailing space.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(toHex(buffer.get(i)));
        }
        return sb.toString();
    }

    /**
     * The remaining bytes as one run of hex digits, e.g. "CC5800".
     */
    public static String toHexString(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder();
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            sb.append(toHex(buffer.get(i)));
        }
        return sb.toString();
    }

    /**
     * The remaining bytes as lines of 16 with the offset in front of each line.
     */
    public static String toDump(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder();
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            // Offsets count from the position, not from index 0, so every dump starts at 0000.
            int offset = i - buffer.position();
            if (offset % 16 == 0) {
                if (offset > 0) {
                    sb.append('\n');
                }
                // %04x prints lower-case hex, while the byte pairs are upper case; e.g. the second
                // line starts "0010:".
                sb.append(String.format("%04x:", offset));
            }
            sb.append(' ').append(toHex(buffer.get(i)));
        }
        return sb.toString();
    }

    /**
     * Writes the int low byte first, the order in which Android gives an IPv4 address as an int,
     * so 192.168.10.2 comes out as {192, 168, 10, 2}.
     */
    public static void intToBytes(byte[] dest, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Each cast keeps the low 8 bits of the shifted value; e.g. 0x020AA8C0 gives C0 A8 0A
            // 02.
            dest[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The eight bits, most significant first, e.g. 5 gives "00000101".
     */
    public static String describeByte(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int bit = 7; bit >= 0; bit--) {
            sb.append(((b >> bit) & 1) != 0 ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * "0x" and two hex digits, e.g. 31 gives "0x1F".
     */
    public static String formatByte(byte b) {
        return "0x" + toHex(b);
    }

    /**
     * A 4-byte big-endian length, as put in front of each unit of a length-prefixed stream.
     */
    public static byte[] lengthPrefix(int length) {
        // The most significant byte comes first; e.g. 300 gives {0, 0, 1, 44}.
        return new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
    }
}
