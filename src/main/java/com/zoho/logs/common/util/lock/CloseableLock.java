/*
 * Wraps a Lock so that lock() acquires it and returns a ResourceLock whose close() releases it,
 * for use with try-with-resources.
 */
package com.zoho.logs.common.util.lock;

import java.util.concurrent.locks.Lock;

public class CloseableLock {
    private final Lock lock;

    public CloseableLock(Lock lock) {
        this.lock = lock;
    }

    public ResourceLock lock() {
        lock.lock();
        return lock::unlock;
    }

    public interface ResourceLock extends AutoCloseable {
        @Override
        void close();
    }
}
