/*
 * Bounded in-memory LogQueue backed by LinkedBlockingQueue; unique-key arguments are ignored, and
 * the remaining queue operations are no-ops or fixed answers.
 */
package com.zoho.logs.manager.queue;

import java.util.concurrent.LinkedBlockingQueue;

public class LogLinkedBlockingQueue extends LinkedBlockingQueue<byte[]> implements LogQueue {

	private static final long serialVersionUID = -8516845516497210000L;

	public LogLinkedBlockingQueue(int capacity) {
		super(capacity);
	}

	public int sizeInt() {
		return super.size();
	}

	@Override
	public boolean offer(byte[] uniqueKey, byte[] data) {
		// Non-blocking: returns false instead of waiting when the queue already holds its capacity
		// of entries.
		return offer(data);
	}

	@Override
	public String getName() {
		return "LBQ";
	}

	@Override
	public byte[] poll(String uniqueKey) {
		// Returns null when the queue is empty rather than waiting.
		return poll();
	}

	@Override
	public String toString() {
		return "LBQ";
	}

	@Override
	public void processQueueOperation(int queueOp) {
		return;
	}

	@Override
	public boolean isQueueEOFReached() {
		return false;
	}

	@Override
	public String getUniqueKey() {
		return null;
	}

	@Override
	public int getStart() {
		return 0;
	}

}
