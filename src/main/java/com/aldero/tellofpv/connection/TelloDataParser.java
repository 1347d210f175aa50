/*
 * Decodes telemetry from the drone into the shared DroneController. parse checks for a leading
 * zero byte, joins any bytes held back from the previous call, and splits the stream into
 * sentences that start with 0x55 and a length. Two message ids are unmasked by XOR and parsed into
 * fields, and the controller is updated once per call with the last values seen. A sentence cut
 * off at the end of a packet is kept in pending and completed by the next parse call, so packets
 * must arrive in order. parseState decodes a separate fixed layout of flight state straight into
 * the controller.
 */
package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TelloDataParser {
    private ByteBuffer pending;
    private float imuY = 0;
    private float imuW = 0;
    private float imuZ = 0;
    private float imuX = 0;
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    private boolean ready;
    private boolean error;
    private float heightOffset;

    private void xorBuffer(ByteBuffer buffer, byte sq) {
        // Changes the backing array in place from position to limit and leaves the position where
        // it was. The buffers passed here come from ByteBuffer.wrap, so they have a backing array.
        byte[] bytes = buffer.array();
        for (int i = buffer.arrayOffset() + buffer.position(); i < buffer.arrayOffset() + buffer.limit(); i++) {
            bytes[i] = (byte) (sq ^ bytes[i]);
        }
    }

    private ByteBuffer extractSentence(ByteBuffer buffer) {
        ByteBuffer buffer2 = null;
        ((Buffer) buffer).mark();
        // keepRemaining rewinds to the mark set above, so an unfinished sentence is kept starting
        // from its magic byte.
        if (buffer.remaining() > 3) {
            byte magic = buffer.get();
            if (magic == 0x55) {
                short length = buffer.getShort();
                int remaining = buffer.remaining();
                // The length counts the 3 header bytes, so a length of 16 needs 13 more bytes.
                // These are copied into a new little-endian buffer that starts at the message
                // body.
                if (remaining >= length - 3) {
                    pending = null;
                    byte[] bytes = new byte[length - 3];
                    buffer.get(bytes);
                    buffer2 = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                } else {
                    //return remaining bytes for next packet
                    keepRemaining(buffer);
                }
            } else {
                Log.d("TelloDataParser", "extractNextSentence: wrong magic " + magic);
                //search magic option
                if (locateSentence(buffer)) {
                    buffer2 = extractSentence(buffer);
                } else {
                    throw new IllegalArgumentException("Missing magic byte " + Integer.toString(magic, 16));
                }
            }
        } else {
            if (buffer.remaining() > 0) {
                //return remaining bytes for next packet
                keepRemaining(buffer);
            }
        }
        return buffer2;
    }

    private boolean locateSentence(ByteBuffer buffer) {
        boolean out = false;
        try {
            // A 0x55 is accepted only if its length ends exactly at the end of the buffer or lands
            // on another 0x55. For example, at i = 5 with length 20 and 25 bytes remaining, the
            // length ends exactly at the end.
            for (int i = 0; i < buffer.remaining(); i++) {
                byte magic = buffer.get(buffer.position() + i);
                if (magic == 0x55) {
                    short length = buffer.getShort(buffer.position() + i + 1);
                    if (buffer.remaining() - i == length) {
                        //this should only match if the length matches and its the last packet
                        ((Buffer) buffer).position(buffer.position() + i);
                        out = true;
                        break;
                    } else if (buffer.remaining() - i > length) {
                        if (buffer.get(buffer.position() + i + length) == 0x55) {
                            //the next byte also matches the magic byte
                            ((Buffer) buffer).position(buffer.position() + i);
                            out = true;
                            break;
                        }
                    }

                }
            }
        } catch (BufferUnderflowException ue) {
            Log.d("TelloDataParser", "locateNextSentence: bufferunderrun");
        }
        return out;
    }

    private void keepRemaining(ByteBuffer buffer) {
        ((Buffer) buffer).reset();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        pending = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void parseAttitude(ByteBuffer buffer) {
        int i = buffer.position();
        ((Buffer) buffer).position(i + 48);
        imuX = buffer.getFloat();
        imuY = buffer.getFloat();
        imuZ = buffer.getFloat();
        imuW = buffer.getFloat();

        ((Buffer) buffer).position(i + 76);
        velocityX = buffer.getFloat();
        velocityY = buffer.getFloat();
        velocityZ = buffer.getFloat();
    }

    private void parseStatus(ByteBuffer buffer) {
        DroneController controller = TelloApp.getInstance().getDroneController();

        buffer.getShort();
        controller.updateVerticalSpeed(buffer.getShort(),
                buffer.getShort(),
                buffer.getShort());
        accelX = buffer.getFloat();
        accelY = buffer.getFloat();
        accelZ = buffer.getFloat();
        controller.setStatusValue(buffer.getFloat() * 10_000f);
        // Unlike the reads above, these reads use absolute indexes from the start of the body
        // buffer.
        heightOffset = -buffer.getFloat(75);

        byte status2 = buffer.get(83);
        // ready needs both bits of 0x30 and error needs all bits of 0x70, so error implies ready.
        // 0x30 gives ready only; 0x70 gives both.
        ready = (status2 & 0x30) == 0x30;
        error = (status2 & 0x70) == 0x70;
    }

    public void parseState(ByteBuffer buffer) {
        DroneController controller = TelloApp.getInstance().getDroneController();
        controller.setRawAltitude(buffer.getShort());
        controller.setSpeed(
                buffer.getShort(),
                buffer.getShort());
        controller.setGroundSpeed(buffer.getShort());
        controller.setFlightTime(buffer.getShort());

        controller.setBattery(buffer.get());
        controller.batteryState = buffer.get();
        controller.setMode(buffer.get());

        controller.flyTimeLeft = buffer.getShort();
        controller.batteryLeft = buffer.getShort();
        byte tmp = buffer.get();
        // Each bit of this flag byte, from bit 0 upwards, sets one controller flag.
        controller.setStabilized((tmp >> 0 & 0x1) == 1);
        controller.barometerReady = (tmp >> 1 & 0x1) == 1;
        controller.downVisualReady = (tmp >> 2 & 0x1) == 1;
        controller.setFlying((tmp >> 3 & 0x1) == 1);
        controller.batteryWarning = (tmp >> 4 & 0x1) == 1;
        controller.gravityReady = (tmp >> 5 & 0x1) == 1;
        controller.setWindState((tmp >> 6 & 0x1) == 1);
        controller.setCalibrated((tmp >> 7 & 0x1) == 1);

        controller.setTemperature(buffer.get());

        buffer.get();
        controller.lightStrength = buffer.get();
        controller.camStatus = buffer.get();

        tmp = buffer.get();
        controller.lowBattery = (tmp >> 0 & 0x1) == 1;
        controller.batteryLower = (tmp >> 1 & 0x1) == 1;
        controller.factoryMode = (tmp >> 2 & 0x1) == 1;

        tmp = buffer.get();
        controller.outageRecording = ((tmp >> 0) & 0x1);
        controller.onFlightDataUpdated();
    }

    public void parse(ByteBuffer buffer) {

        boolean attitude = false, status = false;
        // The first byte is checked before pending is merged, so a rejected packet leaves the
        // held-back bytes untouched.
        byte firstByte = buffer.get();
        if (firstByte != 0) {
            throw new IllegalArgumentException("Missing starting 0");
        }
        ByteBuffer buffer2;
        if (pending != null) {
            buffer2 = ByteBuffer.allocate(pending.remaining() + buffer.remaining()).order(ByteOrder.LITTLE_ENDIAN);
            buffer2.put(pending);
            buffer2.put(buffer);
            ((Buffer) buffer2).flip();
        } else {
            buffer2 = buffer;
        }
        while (true) {
            buffer = extractSentence(buffer2);
            if (buffer == null) {
                break;
            }
            buffer.get();
            short messageId = buffer.getShort();
            // The byte is read without moving the position, so it is the first byte of the frame
            // number read next. It serves as the XOR key for the rest of the sentence.
            byte sequenceNumber = buffer.get(buffer.position());
            int framenumber = buffer.getInt();
            switch (messageId) {
                case 29:
                    xorBuffer(buffer, sequenceNumber);
                    parseStatus(buffer);
                    status = true;
                    break;
                case 2048:
                    xorBuffer(buffer, sequenceNumber);
                    parseAttitude(buffer);
                    attitude = true;
                    break;
                default:
            }
        }
        DroneController controller = TelloApp.getInstance().getDroneController();
        // Only sentence types seen in this call trigger these updates. When several sentences of
        // one type arrive, only the last values are passed on.
        if (attitude) {
            controller.setVelocity(velocityX, velocityY, velocityZ);
            controller.setQuaternion(imuW, imuX, imuY, imuZ);
        }
        if (status) {
            controller.updateVpsPosition(accelX, accelY, accelZ, heightOffset, ready, error);
        }
    }
}
