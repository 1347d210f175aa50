/*
 * Sends outgoing frames on a dedicated background thread. enqueue posts each pooled buffer as a
 * message to a handler that exists only after the thread's looper is prepared. The handler sends
 * the buffer through the target connection and returns it to its pool. An atomic counter of queued
 * messages lets callers detect a backlog.
 */
package com.aldero.tellofpv.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.util.BufferPool;
import com.aldero.tellofpv.util.ErrorReporter;

import java.util.concurrent.atomic.AtomicInteger;

public class SendThread extends HandlerThread {
    /**
     * Message code shared by enqueue, cancelPending and handleMessage.
     */
    int what = 2;
    ConnectionHandler target;
    SendHandler handler = null;
    private final AtomicInteger pending = new AtomicInteger();
    private long createdAt;

    SendThread(ConnectionHandler target) {
        super("SendHandlerThread");
        this.target = target;
        createdAt = System.currentTimeMillis();
    }

    public void enqueue(BufferPool bufferPool) {
        if (handler != null) {
            if (isAlive()) {
                pending.incrementAndGet();
                Message msg = handler.obtainMessage(what, bufferPool);
                handler.sendMessage(msg);
            } else {
                Log.e("SendHandlerThread", "Enqueue failed because of dead handlerthread");
                this.quit();
            }
        } else {
            // Buffers are dropped until the handler exists. If the handler is still missing one
            // second after construction, the thread is shut down.
            if (System.currentTimeMillis() - createdAt > 1_000) {
                Log.e("SendHandlerThread", "enqueue failed because of handlerthread not allocating handler");
                this.quit();
            }
        }
    }

    public boolean isFlooded() {
        // True when more than 200 buffers are queued and the handler has not yet taken them.
        boolean flooded = pending.get() > 200;
        if (flooded) {
            Log.e("SendHandlerThread", "isFlooded: " + pending);
        }
        return flooded;
    }

    /**
     * Removed messages never reach handleMessage, so pending is cleared here. Their buffers are not
     * recycled; the pool makes new ones when it runs short.
     */
    public void cancelPending() {
        if (handler != null) {
            handler.removeMessages(what);
            pending.set(0);
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // This runs on the new thread, so both the priority and the handler's looper belong to it.
        Thread.currentThread().setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_SEND_HANDLER));
        handler = new SendHandler(getLooper());
    }

    @Override
    public boolean quit() {
        Log.w("SendHandlerThread", "quit");
        return super.quit();
    }

    class SendHandler extends Handler {

        SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        //call only on the background send thread
        public void handleMessage(Message msg) {
            if (msg.what == what) {

                BufferPool bufferPool = (BufferPool) msg.obj;
                try {
                    // The counter is decremented before sending, so it also falls when the send
                    // throws. The buffer is recycled in either case.
                    pending.decrementAndGet();
                    target.sendToDrone(bufferPool.buffer);
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
                bufferPool.recycle();
            }
        }
    }
}
