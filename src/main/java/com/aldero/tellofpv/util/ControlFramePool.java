package com.aldero.tellofpv.util;

import com.aldero.tellofpv.connection.TelloPacket;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of received control frames. {@link #getInstance} gives the shared pool, {@link #acquire}
 * a frame whose {@link #packet} is empty and ready to receive a datagram, and {@link #release}
 * gives the frame back once it has been handled.
 */
public class ControlFramePool {

    private static final ControlFramePool instance = new ControlFramePool(null);

    public final TelloPacket packet;
    private final Queue<ControlFramePool> free;
    private final ControlFramePool pool;

    /**
     * The shared instance has a null pool and only the free queue. Frames carry a packet and a
     * link back to it.
     */
    private ControlFramePool(ControlFramePool pool) {
        this.pool = pool;
        this.packet = pool == null ? null : new TelloPacket();
        this.free = pool == null ? new ConcurrentLinkedQueue<ControlFramePool>() : null;
    }

    public static ControlFramePool getInstance() {
        return instance;
    }

    /**
     * Reuses a released frame if there is one; otherwise it adds one, so the pool grows to the
     * most frames ever out at once.
     */
    public ControlFramePool acquire() {
        ControlFramePool frame = free.poll();
        if (frame == null) {
            frame = new ControlFramePool(this);
        }
        // A reused packet keeps its old contents until this reset.
        frame.packet.reset();
        return frame;
    }

    public void release() {
        if (pool != null) {
            pool.free.offer(this);
        }
    }
}
