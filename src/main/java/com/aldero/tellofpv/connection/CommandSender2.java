package com.aldero.tellofpv.connection;

import com.aldero.tellofpv.util.BufferPool;

/**
 * Hands video data to the packet listeners on its own thread, so the thread reading the video
 * channel never waits for them. Each buffer is released once handled.
 */
class CommandSender2 extends QueueThread<BufferPool> {

    CommandSender2(ConnectionHandler handler) {
        super("VideoDispatchThread", handler);
    }

    void dispatch(BufferPool bp) {
        enqueue(bp);
    }

    @Override
    void handle(BufferPool bp) {
        try {
            handler.onVideoData(bp.channel, bp.buffer);
        } finally {
            bp.release();
        }
    }
}
