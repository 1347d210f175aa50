/*
 * Frames outgoing drone commands and passes incoming events on to registered listeners. The typed
 * helpers write one value into a pooled little-endian data buffer. sendBufferCommand passes that
 * buffer to sendPacket, which copies it into a second pooled buffer between a fixed header and a
 * CRC16 tail. The finished frame then goes to dispatchCommand. Stall and video callbacks from the
 * connection layer are forwarded to each listener in turn.
 */
package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.control.PacketListener;
import com.aldero.tellofpv.util.BufferPool;
import com.aldero.tellofpv.util.CrcUtil;
import com.aldero.tellofpv.util.HexDump;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CommandSender extends ConnectionHandler {

    /**
     * The copy-on-write set lets a listener be added or removed while a callback loop is iterating
     * over its snapshot.
     */
    private Set<PacketListener> listeners = new CopyOnWriteArraySet<>();
    private BufferPool sendPool = BufferPool.create("Send Pool", 300, ByteOrder.LITTLE_ENDIAN);
    private BufferPool sendDataPool = BufferPool.create("Senddata Pool", 300, ByteOrder.LITTLE_ENDIAN);

    protected int lastSeq = -1;
    private short nextSeq = 0;

    @Override
    void onStall() {
        for (PacketListener listener : listeners) {
            listener.onStall();
        }
    }

    @Override
    void onVideoData(int type, ByteBuffer buffer) {
        for (PacketListener listener : listeners) {
            listener.onVideoData(type, buffer);
        }
    }

    BufferPool acquireSendBuffer() {
        return sendDataPool.obtain();
    }

    public final void sendPacket(byte type, short command, boolean needsAck, ByteBuffer data, boolean trace) {

        BufferPool buffer = sendPool.obtain();
        ((Buffer) buffer.buffer).clear();
        buffer.buffer.put((byte) 0xcc);          //static
        // The length field holds the whole frame size times eight: 11 bytes of header and CRC plus
        // the payload. A 4-byte float payload therefore gives 8 * 15 = 120.
        buffer.buffer.putShort((short) (8 * ((data == null ? 0 : data.remaining()) + 11)));   //length
        buffer.buffer.put(CrcUtil.crc8(buffer.buffer));    //crc8
        buffer.buffer.put(type);                         //type
        buffer.buffer.putShort(command);
        if (trace) {
            lastSeq = nextSeq;
            Log.d("ProtocolHandler", "send: seq " + lastSeq + " - " + (command & 0xff) + ": " + (data == null ? "" : HexDump.toHex(data)));
        }
        // Only frames that need an acknowledgement take a sequence number; all others go out with
        // 0. nextSeq therefore advances once per acknowledged frame and wraps as a short.
        buffer.buffer.putShort(needsAck ? nextSeq++ : 0);
        if (data != null) {
            buffer.buffer.put(data);
        }
        buffer.buffer.putShort(CrcUtil.crc16(buffer.buffer));
        ((Buffer) buffer.buffer).flip();
        // After the flip the frame runs from position 0 to its end. The send-pool buffer is not
        // recycled here but passed on together with the frame.
        dispatchCommand(buffer);
    }

    final void sendCommand(Command cmd) {

        sendBufferCommand(cmd, null);
    }

    final void sendFloatCommand(Command cmd, float f) {
        BufferPool data = sendDataPool.obtain();
        data.buffer.putFloat(f);
        ((Buffer) data.buffer).flip();
        sendBufferCommand(cmd, data);
    }

    final void sendByteCommand(Command cmd, byte b) {

        BufferPool data = sendDataPool.obtain();
        data.buffer.put(b);
        ((Buffer) data.buffer).flip();
        sendBufferCommand(cmd, data);
    }

    final void sendShortCommand(Command cmd, short s) {
        BufferPool data = sendDataPool.obtain();
        data.buffer.putShort(s);
        ((Buffer) data.buffer).flip();
        sendBufferCommand(cmd, data);
    }

    final void sendBufferCommand(Command cmd, BufferPool data) {

        sendPacket(cmd.packetType, cmd.messageId, cmd.ackRequired, data == null ? null : data.buffer, false);
        // put has already copied the payload into the frame, so its data buffer can go back to the
        // pool as soon as sendPacket returns.
        if (data != null) {
            data.recycle();
        }
    }

    public final boolean addListener(PacketListener listener) {
        return !this.listeners.contains(listener) && this.listeners.add(listener);
    }

    public final boolean removeListener(PacketListener listener) {
        return listeners.remove(listener);
    }
}
