package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.concurrent.atomic.AtomicLong;

public abstract class JSONSerializable {

	private final AtomicLong sizeOf;
	private boolean modified = false;

	protected JSONSerializable() {
		/*
		 * 2 bytes are provided to make placeholders for '{'
		 */
		sizeOf = new AtomicLong(2);
	}

	/**
	 * Returns Serialized size of the object.
	 *
	 * @return {@code long}
	 */
	public long serializedSize() {
		/*
		 * as one '},' was provided extra
		 */
		return this.sizeOf.get() - 1;
	}

	protected void setSize(long size) {
		this.sizeOf.set(size);
		this.modified = true;
	}

	protected void incrementSize(long size) {
		this.sizeOf.addAndGet(size);
		this.modified = true;
	}

	protected void decrementSize(long size) {
		this.incrementSize(-size);
	}

	@Override
	public abstract String toString();

	public abstract byte[] toByteArray() throws JsonProcessingException;

	public abstract byte[] toSmile() throws JsonProcessingException;
}
