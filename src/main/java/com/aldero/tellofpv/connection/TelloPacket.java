/*
 * Holds one received frame and validates it in place. parseHeader checks the magic byte, the
 * length, the CRC8 and the CRC16, unpacks the header fields and leaves only the payload in the
 * buffer. reset prepares the buffer for the next frame, and getCommand maps the command id to a
 * Command.
 */
package com.aldero.tellofpv.connection;

import android.util.SparseArray;

import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.util.CrcUtil;
import com.aldero.tellofpv.util.HexDump;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TelloPacket {

    ByteBuffer buffer = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);
    boolean fromDrone;
    boolean needsAck;
    int type;
    int subtype;
    public int payloadLength;
    byte crc8;
    short sequence;
    short command;
    short crc16;
    private SparseArray<Command> commandMap;

    /**
     * Expects the buffer to be flipped over one whole frame, starting at position 0. Every failed
     * check throws IllegalArgumentException and leaves the buffer partway through parsing.
     */
    public void parseHeader() {
        byte magic = buffer.get();
        if ((magic & 0xff) == 0xcc) {
            int length = buffer.getShort();
            // The field holds the frame size times eight, the inverse of CommandSender.sendPacket,
            // and the result must equal the buffer's limit. For example, 120 means a 15-byte
            // frame.
            length /= 8;
            int received = buffer.position() + buffer.remaining();
            if (length == received) {
                crc8 = CrcUtil.crc8(buffer);
                byte headerCrc8 = buffer.get();
                if (crc8 == headerCrc8) {
                    byte temp = buffer.get();

                    // Flag byte layout: bit 7 is direction, bit 6 is the ack request, bits 5 to 3
                    // are type and bits 2 to 0 are subtype. For example, 0x48 gives needsAck true,
                    // type 1 and subtype 0.
                    fromDrone = (temp & 0x80) != 0;
                    needsAck = (temp & 0x40) != 0;
                    type = (temp & 0x38) >> 3;
                    subtype = temp & 0x7;

                    command = buffer.getShort();
                    sequence = buffer.getShort();

                    ((Buffer) buffer).mark(); //remember offset of payload
                    payloadLength = length - 11;
                    ((Buffer) buffer).position(length - 2);
                    crc16 = CrcUtil.crc16(buffer);
                    short tailCrc16 = buffer.getShort();
                    if (crc16 != tailCrc16) {
                        throw new IllegalArgumentException("Crc16 wrong, expected: " + crc16 + " but received " + tailCrc16);
                    }
                    ((Buffer) buffer).limit(length - 2);
                    ((Buffer) buffer).reset(); //return to payload start
                    // The payload sits between the 9-byte header and the 2-byte tail. Compacting
                    // it to index 0 and then flipping leaves position 0 and limit payloadLength.
                    buffer.compact();
                    ((Buffer) buffer).flip();
                } else {
                    throw new IllegalArgumentException("Crc8 wrong, expected: " + crc8 + " but received " + headerCrc8);
                }
            } else {
                throw new IllegalArgumentException("Size wrong, expected: " + length + " but received " + received);
            }
        } else {
            throw new IllegalArgumentException("Magic byte ");
        }
    }

    public void reset() {
        ((Buffer) buffer).clear();
        command = -1;
    }

    @Override
    public String toString() {
        return "Seq " + this.sequence + " dir " + (this.fromDrone ? "receive" : "send") + " type " + this.type + " subtype " + this.subtype + " cmd " + this.command + ":" + this.getCommand()
                + " payload " + this.payloadLength + ": " + HexDump.toHex(this.buffer);
    }

    public Command getCommand() {
        // The map is built lazily, once per packet. If two commands share a messageId the later
        // one wins, and an unknown id returns null.
        if (commandMap == null) {
            commandMap = new SparseArray<>();
            for (Command e : Command.values()) {
                commandMap.put(e.messageId, e);
            }
        }
        return commandMap.get(command);
    }
}
