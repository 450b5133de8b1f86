/*
 * Adapts a DataInputStream or a DataOutputStream to BufferStreamStorage so a PageResource can read
 * or write records in sequence from a stream instead of a mapped file; each instance holds only
 * the stream its constructor received.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class StreamStorage implements BufferStreamStorage {



	DataInputStream stream;
	DataOutputStream outputStream;
	public StreamStorage(DataInputStream stream) {
		this.stream = stream;	
	}
	public StreamStorage(DataOutputStream outputstream) {
		this.outputStream = outputstream;
	}
	/**
	 * Skips position bytes forward from the current point in the stream rather than seeking to an
	 * absolute offset.
	 */
	@Override
	public void position(int position)  throws Exception{
		stream.skipBytes(position);
	}
	@Override
	public void get(byte[] b, int startPosition, int endPosition) throws IOException {
		// Reads repeatedly until the requested number of bytes has been filled.
		stream.readFully(b, startPosition, endPosition);
		
	}
	/**
	 * Each write flushes the output stream at once.
	 */
	@Override
	public void putInt(int value) throws IOException{
		outputStream.writeInt(value);
		outputStream.flush();
		
	}
	@Override
	public void put(byte[] messageBytes) throws IOException {
		outputStream.write(messageBytes);
		outputStream.flush();
	}
	@Override
	public void put(ByteBuffer buffer) throws IOException {
	}
	/**
	 * Ignores pos and reads the next four bytes of the stream as a big-endian int.
	 */
	@Override
	public int getInt(int pos) throws IOException {
		return stream.readInt();
	}
	@Override
	public boolean isDirect() {
		return false;
	}
	/**
	 * Streams have no random access, so positioned writes always throw.
	 */
	@Override
	public void putInt(int pos, int val) throws Exception {
		throw new LogManagerException(LogManagerErrorCodes.CANNOT_WRITE_IN_A_POSITION_TO_A_STREAM,"cannot write in a particular position in stream");
	}
	@Override
	public void flush() {	
	}
	@Override
	public void close() throws IOException {
		if(outputStream!=null) {
			outputStream.close();
		}
		if(stream!=null) {
			stream.close();
		}
		
	}
	@Override
	public Buffer getBuffer() {
		return null;
	}
}
