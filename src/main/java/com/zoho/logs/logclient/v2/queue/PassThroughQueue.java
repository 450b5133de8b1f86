/*
 * LogQueue that holds nothing: each offer writes straight to a Target and rotates it under a lock.
 * Callers wait until the write finishes, and writes from different threads never interleave.
 */
package com.zoho.logs.logclient.v2.queue;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.target.Target;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue to immediately write and rotate logs.
 *
 * @see Target
 */
public class PassThroughQueue implements LogQueue<ZLMap> {

    protected final Target target;

    private final ReentrantLock lock = new ReentrantLock();

    public PassThroughQueue(Target target) {
        this.target = target;
    }

    @Override
    public boolean offer(ZLMap log) throws IOException {
        lock.lock();
        try {
            // Rotating after every single send ends each output with just that record; a
            // LogException from either step is rethrown as IOException.
            target.send(log);
            target.rotate();
        } catch (LogException e) {
            throw new IOException(e);
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    public boolean offer(ZLMap[] logs) throws IOException {
        lock.lock();
        try {
            for (ZLMap log : logs) {
                target.send(log);
            }
            // A batch shares one rotation; if a send fails partway, the records before it have
            // already been sent.
            target.rotate();
        } catch (LogException e) {
            throw new IOException(e);
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    public ZLMap poll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long size() {
        // Reports nothing pending and unlimited capacity, since offers never wait in a buffer.
        return 0;
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }
}
