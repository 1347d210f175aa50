package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.util.ControlFramePool;

/**
 * Handles received control frames off the receiver thread: each submitted frame is passed on to
 * the copilots and the response handler, then given back to its pool.
 */
class ControlFrameThread extends QueueThread<ControlFramePool> {

    ControlFrameThread(ConnectionHandler handler) {
        super("ControlFrameThread", handler);
    }

    void submit(ControlFramePool frame) {
        enqueue(frame);
    }

    @Override
    void handle(ControlFramePool frame) {
        try {
            // A frame rejected with IllegalArgumentException is logged and dropped. Other
            // exceptions reach QueueThread, which reports them.
            handler.forwardToCopilots(frame.packet);
        } catch (IllegalArgumentException e) {
            Log.w("ControlFrameThread", "frame rejected: " + e.getMessage());
        } finally {
            // Every frame goes back to its pool, whatever happened while handling it.
            frame.release();
        }
    }
}
