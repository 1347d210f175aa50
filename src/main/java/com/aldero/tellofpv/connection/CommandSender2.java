package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.util.BufferPool;
import com.aldero.tellofpv.util.ErrorReporter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands video data to the packet listeners on its own thread, so the thread reading the video
 * channel never waits for them. Each buffer is released once handled.
 */
class CommandSender2 extends Thread {

    /**
     * A buffer waiting longer than this means the listeners no longer keep up.
     */
    private static final long STALL_MILLIS = 2000;

    private final ConnectionHandler handler;
    private final LinkedBlockingQueue<BufferPool> queue = new LinkedBlockingQueue<>();
    private volatile boolean quitting = false;
    private volatile long lastProgress = System.currentTimeMillis();

    CommandSender2(ConnectionHandler handler) {
        super("VideoDispatchThread");
        this.handler = handler;
    }

    void dispatch(BufferPool bp) {
        queue.offer(bp);
    }

    boolean isStalled() {
        return !queue.isEmpty() && System.currentTimeMillis() - lastProgress > STALL_MILLIS;
    }

    void quit() {
        quitting = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!quitting) {
            try {
                BufferPool bp = queue.poll(200, TimeUnit.MILLISECONDS);
                lastProgress = System.currentTimeMillis();
                if (bp != null) {
                    try {
                        handler.onVideoData(bp.channel, bp.buffer);
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                    bp.release();
                }
            } catch (InterruptedException e) {
                // quit() interrupts the wait
            }
        }
        Log.w("CommandSender2", "quit");
    }
}
