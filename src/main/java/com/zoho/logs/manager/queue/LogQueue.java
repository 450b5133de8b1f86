/*
 * Contract shared by the in-memory queue and the mapped queues QueueFactory returns: byte-array
 * payloads offered and polled by unique key, plus size, naming, queue operations and an
 * end-of-queue check.
 */
package com.zoho.logs.manager.queue;

import java.util.logging.Logger;

public interface LogQueue {

	Logger LOGGER = Logger.getLogger(LogQueue.class.getName());

	public int sizeInt();

	public boolean offer(byte[] uniqueKey, byte[] data);

	public byte[] poll(String uniqueKey) throws Exception;

	public String getName();

	public String toString();

	public void processQueueOperation(int queueOp) throws Exception;

	public boolean isQueueEOFReached();

	public String getUniqueKey();

	public int getStart();

}
