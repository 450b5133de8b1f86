package com.zoho.logs.logclient.v2.queue;

import java.io.IOException;

/**
 * A generic queue for unwritten logs.
 *
 * @param <E> the type of element returned by poll()
 * @see LBQueue
 * @see PassThroughQueue
 */
public interface LogQueue<E> {

    /**
     * Returns false if the log was not taken, for example when a bounded queue is full.
     */
    boolean offer(E log) throws IOException;

    boolean offer(E[] logs) throws IOException;

    E poll();

    /**
     * used to calculate the total no of pending logs
     */
    long size();

    /**
     * used to calculate how many logs can be offered
     */
    int remainingCapacity();
}
