/*
 * Implements LogQueue with fixed results: every method returns 0, false or null, except isEmpty,
 * which returns true, and the void methods do nothing. MMapQueueStats and MMapQueueUtil read file
 * numbers, positions, name and base directory through this type, so their figures depend on what a
 * subclass overrides.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.LogQueue;

import java.nio.ByteBuffer;

public class AbstractMMapQueue implements LogQueue {

	@Override
	public int sizeInt() {
		return 0;
	}

	@Override
	public boolean offer(byte[] key, byte[] msg) {
		return false;
	}

	public boolean offer(byte[] key, byte[] msg, ByteBuffer buffer) {
		return false;
	}

	public boolean offer(ByteBuffer byteBuffer) {
		return false;
	}
	
	@Override
	public byte[] poll(String consumer) throws Exception {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void processQueueOperation(int queueOp) throws Exception {
	}

	@Override
	public boolean isQueueEOFReached() {
		return false;
	}

	@Override
	public String getUniqueKey() {
		return null;
	}

	/**
	 * With these zero defaults, MMapQueueStats.getBytesRemaining reports 0, but
	 * getBacklogMessageBytesRemaining reports one full page, because read file 0 equals getStart
	 * 0.
	 */
	public int getReadFileNumber() {
		return 0;
	}

	public int getWriteFileNumber() {
		return 0;
	}

	public int getReadPosition() {
		return 0;
	}

	public int getWritePosition() {
		return 0;
	}

	public MMapQueueStats getStats() {
		return null;
	}

	public MetaData getMetaData() {
		return null;
	}

	public String getQueueBaseDir() {
		return null;
	}

	public boolean isEmpty() {
		return true;
	}

	public long getLastReadTime() {
		return 0;
	}

	public Object[] peek() throws Exception{
		return null;
	}

	public void flush(boolean forceFlush) throws Exception {
	}

	@Override
	public int getStart() {
		return 0;
	}

	public int getSourcePort() {
		return 0;
	}

	public void setSourcePort(int port) {
	}

}
