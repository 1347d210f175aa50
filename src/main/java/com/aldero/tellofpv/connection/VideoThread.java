package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.VideoFrameListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Handles received control frames off the receiver thread: each submitted frame is passed on to
 * the copilots and the response handler, then given back to its pool.
 */
class VideoThread extends Thread {

    /**
     * A frame waiting longer than this means the thread no longer keeps up.
     */
    private static final long STALL_MILLIS = 2000;

    private final ConnectionHandler handler;
    private final LinkedBlockingQueue<VideoFrameListener> queue = new LinkedBlockingQueue<>();
    private volatile boolean quitting = false;
    private volatile long lastProgress = System.currentTimeMillis();

    VideoThread(ConnectionHandler handler) {
        super("ControlFrameThread");
        this.handler = handler;
    }

    void submit(VideoFrameListener frame) {
        queue.offer(frame);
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
                VideoFrameListener frame = queue.poll(200, TimeUnit.MILLISECONDS);
                lastProgress = System.currentTimeMillis();
                if (frame != null) {
                    try {
                        handler.forwardToCopilots(frame.packet);
                    } catch (IllegalArgumentException e) {
                        Log.w("VideoThread", "frame rejected: " + e.getMessage());
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                    frame.release();
                }
            } catch (InterruptedException e) {
                // quit() interrupts the wait
            }
        }
        Log.w("VideoThread", "quit");
    }
}
