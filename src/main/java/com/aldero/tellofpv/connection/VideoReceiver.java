package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.util.BufferPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;

/**
 * Reads the drone's video channel. Each datagram starts with a frame number and a piece number
 * whose top bit marks the frame's last piece, followed by a slice of the H.264 stream. A whole
 * frame is split at its start codes into NAL units, and each unit, start code included, is handed
 * on through {@link ConnectionHandler#dispatchVideo(BufferPool)} with its NAL type in nalType.
 * Bytes and frames are counted for the one-second windows of ConnectionHandler.updateStats.
 */
class VideoReceiver {
    /**
     * A frame larger than this is marked damaged.
     */
    private static final int MAX_FRAME = 512 * 1024;

    private final ConnectionHandler handler;
    private final BufferPool pool = BufferPool.create("Video Pool", MAX_FRAME, ByteOrder.BIG_ENDIAN);
    private final ByteBuffer frame = ByteBuffer.allocate(MAX_FRAME);
    /**
     * DatagramPacket cuts off the bytes of any datagram longer than 2048.
     */
    private final byte[] datagram = new byte[2048];
    private Thread thread;
    private volatile boolean running;

    volatile int bytesInWindow;
    volatile int framesInWindow;
    /**
     * Pieces of the frame being assembled.
     */
    volatile int queueSize;
    /**
     * 0 hands on frames that lost pieces as they are; above 0 they are dropped.
     */
    private volatile int quality = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_SKIP_CORRUPT_FRAMES) ? 1 : 0;

    /**
     * -1 means no frame has arrived yet, so the first frame is not taken for a gap.
     */
    private int frameNo = -1;
    private int nextPiece;
    private boolean damaged;

    VideoReceiver(ConnectionHandler handler) {
        this.handler = handler;
    }

    void start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        });
        thread.setName("VideoReceiver");
        thread.setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_VIDEO_RECEIVER));
        thread.start();
    }

    boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    /**
     * The loop notices within the channel's 200 ms receive timeout.
     */
    void stop() {
        running = false;
    }

    void setQuality(int quality) {
        this.quality = quality;
    }

    private void receiveLoop() {
        DatagramPacket packet = new DatagramPacket(datagram, datagram.length);
        while (running) {
            DatagramChannel channel = handler.videoChannel;
            // The link opens the channel before it binds it; receiving on it unbound would hold
            // its lock, and the bind would wait for ever
            if (channel == null || !channel.isOpen() || !channel.socket().isBound()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                continue;
            }
            try {
                DatagramSocket socket = channel.socket();
                // receive() shrinks the packet length to the last datagram received. Without this
                // reset, the next datagram would be cut to that size.
                packet.setLength(datagram.length);
                socket.receive(packet);
                // Copilots get the drone's datagrams as they came, to read them as a drone's
                handler.sendToCopilots(ByteBuffer.wrap(datagram, 0, packet.getLength()));
                onDatagram(packet.getLength());
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                // The channel was closed under us; a new one is picked up on the next pass
                Log.d("VideoReceiver", "receive: " + e);
            }
        }
        Log.w("VideoReceiver", "Video receiver thread ended");
    }

    private void onDatagram(int length) {
        // A datagram shorter than the two header bytes is neither counted nor passed on.
        if (length < 2) {
            return;
        }
        bytesInWindow += length;
        int number = datagram[0] & 0xff;
        int piece = datagram[1] & 0x7f;
        boolean last = (datagram[1] & 0x80) != 0;

        if (piece == 0) {
            // Frame numbers wrap at 256, so the frame after 255 is 0.
            if (frameNo >= 0 && number != ((frameNo + 1) & 0xff)) {
                // Whole frames went missing between the last one and this one
                handler.onStall();
            }
            if (((Buffer) frame).position() > 0) {
                // The previous frame never got its last piece
                handler.onStall();
            }
            ((Buffer) frame).clear();
            frameNo = number;
            nextPiece = 0;
            damaged = false;
        }
        // The frame is damaged when this piece belongs to a frame other than the one being
        // assembled, or when pieces were skipped (for example 0, 1, 3).
        if (number != frameNo || piece != nextPiece) {
            damaged = true;
        }
        // nextPiece follows the piece just received even after a gap. damaged stays set until the
        // next piece 0.
        nextPiece = piece + 1;
        queueSize = nextPiece;
        // A piece that does not fit is dropped whole rather than cut.
        if (frame.remaining() >= length - 2) {
            frame.put(datagram, 2, length - 2);
        } else {
            damaged = true;
        }

        if (last) {
            framesInWindow++;
            ((Buffer) frame).flip();
            if (damaged) {
                handler.onStall();
            }
            // A damaged frame is always reported as a stall. With quality 0 it is still passed on.
            if (!damaged || quality == 0) {
                splitFrame(frame);
            }
            ((Buffer) frame).clear();
            queueSize = 0;
        }
    }

    /**
     * Hands on each NAL unit of the frame: from one start code (00 00 01, or 00 00 00 01) to the
     * next. Bytes before the first start code belong to no unit and are skipped.
     */
    private void splitFrame(ByteBuffer data) {
        int end = data.limit();
        int unitStart = -1;
        int i = data.position();
        while (i + 3 <= end) {
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1) {
                // The zero before 00 00 01 starts the next unit rather than ending the previous
                // one. For example, 00 00 00 01 65 starts at the first 00.
                int codeStart = (i > data.position() && data.get(i - 1) == 0) ? i - 1 : i;
                if (unitStart >= 0) {
                    handOn(data, unitStart, codeStart);
                }
                unitStart = codeStart;
                // Skip past the start code so its 01 is not scanned again.
                i += 3;
            } else {
                i++;
            }
        }
        // The last unit runs to the end of the frame.
        if (unitStart >= 0) {
            handOn(data, unitStart, end);
        }
    }

    private void handOn(ByteBuffer data, int from, int to) {
        // The type byte follows the start code: 3 bytes in for 00 00 01, 4 for 00 00 00 01.
        int typeAt = from + (data.get(from + 2) == 1 ? 3 : 4);
        // A unit holding only a start code is dropped.
        if (typeAt >= to) {
            return;
        }
        BufferPool unit = pool.obtain();
        // Copying from a duplicate leaves the frame's position and limit as they were.
        ByteBuffer slice = data.duplicate();
        ((Buffer) slice).limit(to).position(from);
        unit.buffer.put(slice);
        ((Buffer) unit.buffer).flip();
        // The low five bits of the byte after the start code are the H.264 NAL type, so 0x65 gives
        // 5.
        unit.nalType = data.get(typeAt) & 0x1f;
        handler.dispatchVideo(unit);
    }
}
