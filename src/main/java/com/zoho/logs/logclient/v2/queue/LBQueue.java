/*
 * Bounded in-memory LogQueue backed by a LinkedBlockingQueue, whose live size is published as a
 * gauge under type LBQueue or FailedLBQueue, tagged with the id key.
 */
package com.zoho.logs.logclient.v2.queue;

import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Wrapper class of LinkedBlockingQueue
 */
public class LBQueue<E> implements LogQueue<E> {

    private final LinkedBlockingQueue<E> queue;

    /**
     * Takes its capacity from the configured queue size for the id key and registers as a normal,
     * not failed, queue.
     */
    public LBQueue(ProjectServiceLogTypeNames idKey) {
        this(idKey, false, AgentConfigManager.getQueueSize(idKey));
    }

    public LBQueue(ProjectServiceLogTypeNames idKey, boolean isFailedQueue, int queueSize) {
        queue = new LinkedBlockingQueue<>(queueSize);
        // The gauge calls size() on every read, so it reports the current element count rather
        // than a snapshot.
        Gauge<Long> gauge = () -> size();
        if (isFailedQueue) {
            AgentMetricsRegistry.registerOrReRegister("Queue", "FailedLBQueue", "Size", Collections.singletonMap("id", idKey), gauge);
        } else {
            AgentMetricsRegistry.registerOrReRegister("Queue", "LBQueue", "Size", Collections.singletonMap("id", idKey), gauge);
        }
    }

    @Override
    public boolean offer(E e) {
        // Non-blocking: returns false at once when the queue is full instead of waiting for space.
        return queue.offer(e);
    }

    @Override
    public boolean offer(E[] e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E poll() {
        // Returns null when the queue is empty rather than blocking.
        return queue.poll();
    }

    @Override
    public long size() {
        return queue.size();
    }

    @Override
    public int remainingCapacity() {
        return queue.remainingCapacity();
    }
}
