package com.aldero.tellofpv.util;

import com.aldero.tellofpv.connection.TelloPacket;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of received control frames. {@link #getInstance} gives the shared pool, {@link #acquire}
 * a frame whose {@link #packet} is empty and ready to receive a datagram, and {@link #release}
 * gives the frame back once it has been handled.
 */
public class VideoFrameListener {

    private static final VideoFrameListener instance = new VideoFrameListener(null);

    public final TelloPacket packet;
    private final Queue<VideoFrameListener> free;
    private final VideoFrameListener pool;

    private VideoFrameListener(VideoFrameListener pool) {
        this.pool = pool;
        this.packet = pool == null ? null : new TelloPacket();
        this.free = pool == null ? new ConcurrentLinkedQueue<VideoFrameListener>() : null;
    }

    public static VideoFrameListener getInstance() {
        return instance;
    }

    public VideoFrameListener acquire() {
        VideoFrameListener frame = free.poll();
        if (frame == null) {
            frame = new VideoFrameListener(this);
        }
        frame.packet.reset();
        return frame;
    }

    public void release() {
        if (pool != null) {
            pool.free.offer(this);
        }
    }
}
