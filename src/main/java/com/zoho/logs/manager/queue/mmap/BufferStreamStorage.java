/*
 * Declares the page storage operations used by the queue: relative and absolute int access, byte
 * copies in and out, explicit positioning, flushing and closing; BufferStorage implements them
 * over a memory-mapped buffer.
 */
package com.zoho.logs.manager.queue.mmap;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public interface BufferStreamStorage {

    void position(int position) throws Exception;

    Buffer getBuffer();

	void get(byte[] bytes, int startPosition, int endPosition) throws IOException;

	void putInt(int value) throws IOException;

	void put(byte[] messageBytes) throws IOException;

	void put(ByteBuffer buffer) throws IOException;

	int getInt(int pos) throws IOException;

	boolean isDirect();

	void putInt(int pos, int val) throws Exception;

	void close() throws IOException;

	void flush();

}
