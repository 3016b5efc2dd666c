/*
 * Wraps another InputStream and forwards every call to it, while read and skip record any
 * IOException they throw before rethrowing it, so getLastException can report it later. Instances
 * are recycled through a static queue. obtain takes a pooled instance or creates one and attaches
 * the given stream, and release clears the instance and returns it to the queue. Both methods lock
 * the queue itself when they touch it.
 */
package app.io;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public final class PooledInputStream extends InputStream {

    /**
     * The queue is shared by all instances, and every access to it is made while holding its own
     * monitor.
     */
    @GuardedBy("POOL")
    private static final Queue<PooledInputStream> pool = Util.createQueue(0); // Pool queue
    private InputStream wrapped;
    private IOException lastException;

    PooledInputStream() {
    }

    @NonNull
    public static PooledInputStream obtain(@NonNull InputStream stream) {
        PooledInputStream pooledStream;
        
        // Try to get a stream from the pool
        synchronized (pool) {
            pooledStream = pool.poll();
        }
        
        // If the pool is empty, create a new instance
        if (pooledStream == null) {
            pooledStream = new PooledInputStream();
        }
        
        // A pooled instance had its stream cleared by release, so this is where each reuse gets
        // its new delegate.
        pooledStream.setStream(stream);
        return pooledStream;
    }

    @Nullable
    public IOException getLastException() {
        return this.lastException;
    }

    @Override
    public int available() throws IOException {
        return this.wrapped.available();
    }

    @Override
    public void close() throws IOException {
        this.wrapped.close();
    }

    void setStream(@NonNull InputStream stream) {
        this.wrapped = stream;
    }

    @Override
    public void mark(int readlimit) {
        this.wrapped.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return this.wrapped.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return this.wrapped.read();
        } catch (IOException e) {
            // The exception is stored and then rethrown, so the caller still sees it and it also
            // stays available through getLastException.
            this.lastException = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return this.wrapped.read(buffer);
        } catch (IOException e) {
            this.lastException = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        try {
            return this.wrapped.read(buffer, offset, count);
        } catch (IOException e) {
            this.lastException = e;
            throw e;
        }
    }

    /**
     * The wrapped stream is dropped without being closed, so the caller must close it first if
     * needed. After release the instance must not be used, because every delegating call would
     * dereference the null stream.
     */
    public void release() {
        this.lastException = null;
        this.wrapped = null;
        
        synchronized (pool) {
            pool.offer(this);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        this.wrapped.reset();
    }

    @Override
    public long skip(long count) throws IOException {
        try {
            return this.wrapped.skip(count);
        } catch (IOException e) {
            this.lastException = e;
            throw e;
        }
    }
}
