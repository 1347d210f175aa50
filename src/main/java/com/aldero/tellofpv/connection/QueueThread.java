package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.util.ErrorReporter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Handles queued items on its own thread, so the thread that queues them never waits; the base
 * of ControlFrameThread (control frames) and VideoDispatchThread (video data).
 */
abstract class QueueThread<T> extends Thread {

    /**
     * An item waiting longer than this means the thread no longer keeps up.
     */
    private static final long STALL_MILLIS = 2000;

    protected final ConnectionHandler handler;
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private volatile boolean quitting = false;
    private volatile long lastProgress = System.currentTimeMillis();

    QueueThread(String name, ConnectionHandler handler) {
        super(name);
        this.handler = handler;
    }

    /**
     * Handles one item and gives it back to its pool.
     */
    abstract void handle(T item);

    void enqueue(T item) {
        // The queue is unbounded, so the caller never blocks here.
        queue.offer(item);
    }

    boolean isStalled() {
        // An empty queue never counts as stalled, however long the thread has been idle.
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
                T item = queue.poll(200, TimeUnit.MILLISECONDS);
                // Progress is also stamped when the 200 ms poll times out. Only a handle() call
                // that holds items waiting for more than 2 s counts as a stall.
                lastProgress = System.currentTimeMillis();
                if (item != null) {
                    try {
                        handle(item);
                    } catch (Exception e) {
                        // A failing item is reported and the loop goes on. Items still queued at
                        // quit are never handled.
                        ErrorReporter.report(e);
                    }
                }
            } catch (InterruptedException e) {
                // quit() interrupts the wait
            }
        }
        Log.w(getClass().getSimpleName(), "quit");
    }
}
