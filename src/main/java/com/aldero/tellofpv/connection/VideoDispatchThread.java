package com.aldero.tellofpv.connection;

import com.aldero.tellofpv.util.BufferPool;

/**
 * Hands video data to the packet listeners on its own thread, so the thread reading the video
 * channel never waits for them. Each buffer is released once handled.
 */
class VideoDispatchThread extends QueueThread<BufferPool> {

    VideoDispatchThread(ConnectionHandler handler) {
        super("VideoDispatchThread", handler);
    }

    void dispatch(BufferPool bp) {
        enqueue(bp);
    }

    @Override
    void handle(BufferPool bp) {
        try {
            // The buffer is released as soon as onVideoData returns, even if a listener throws. A
            // listener must copy whatever it keeps.
            handler.onVideoData(bp.nalType, bp.buffer);
        } finally {
            bp.release();
        }
    }
}
