package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.util.VideoFrameListener;

/**
 * Handles received control frames off the receiver thread: each submitted frame is passed on to
 * the copilots and the response handler, then given back to its pool.
 */
class VideoThread extends QueueThread<VideoFrameListener> {

    VideoThread(ConnectionHandler handler) {
        super("ControlFrameThread", handler);
    }

    void submit(VideoFrameListener frame) {
        enqueue(frame);
    }

    @Override
    void handle(VideoFrameListener frame) {
        try {
            handler.forwardToCopilots(frame.packet);
        } catch (IllegalArgumentException e) {
            Log.w("VideoThread", "frame rejected: " + e.getMessage());
        } finally {
            frame.release();
        }
    }
}
