package com.aldero.tellofpv.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of reusable byte buffers. {@link #create} makes the pool; {@link #obtain} hands out one
 * pooled entry (itself a BufferPool holding {@link #buffer} and the {@link #nalType} tag), cleared
 * and ready to be written; {@link #recycle} or {@link #release} gives the entry back. The pool
 * grows when all entries are out.
 */
public class BufferPool {

    public ByteBuffer buffer;
    public int nalType;

    private final String name;
    private final int size;
    private final ByteOrder order;
    private final BufferPool pool;
    private final Queue<BufferPool> free;

    /**
     * The pool object itself has a null pool, owns the free queue and has no buffer. Entries have
     * a buffer and a pool but no queue, so obtain is only called on the pool.
     */
    private BufferPool(String name, int size, ByteOrder order, BufferPool pool) {
        this.name = name;
        this.size = size;
        this.order = order;
        this.pool = pool;
        this.free = pool == null ? new ConcurrentLinkedQueue<BufferPool>() : null;
        if (pool != null) {
            buffer = ByteBuffer.allocate(size).order(order);
        }
    }

    /**
     * @param name  label of the pool
     * @param size  capacity of each buffer in bytes
     * @param order byte order of each buffer
     */
    public static BufferPool create(String name, int size, ByteOrder order) {
        return new BufferPool(name, size, order, null);
    }

    public BufferPool obtain() {
        // A concurrent queue lets entries be recycled on a different thread from the one obtaining
        // them.
        BufferPool entry = free.poll();
        if (entry == null) {
            entry = new BufferPool(name, size, order, this);
        }
        ((Buffer) entry.buffer).clear();
        entry.nalType = 0;
        return entry;
    }

    /**
     * Returns this entry to the pool it came from.
     */
    public void recycle() {
        // On the pool object this does nothing. Recycle an entry only once: the queue does not
        // check for duplicates.
        if (pool != null) {
            pool.free.offer(this);
        }
    }

    /**
     * Returns this entry to its pool once its data has been handled.
     */
    public void release() {
        recycle();
    }

    @Override
    public String toString() {
        return name + (pool == null ? " (" + free.size() + " free)" : " " + buffer);
    }
}
