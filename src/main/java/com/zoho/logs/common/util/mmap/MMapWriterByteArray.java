/*
 * Writes byte arrays as records into a memory-mapped file using the reserve and commit steps of
 * MMapWriter. main is a manual driver that appends each console token to an 8192-size file.
 */
package com.zoho.logs.common.util.mmap;

import java.io.EOFException;
import java.util.Scanner;
import java.util.logging.Logger;

public class MMapWriterByteArray extends MMapWriter {
	private static final Logger LOGGER = Logger.getLogger(MMapWriterByteArray.class.getName());
	public MMapWriterByteArray(String fileName, int fileSize, boolean append) {
		super(fileName, fileSize, append);
	}

	public void write(byte[] src) throws EOFException {
		write(src, 0, src.length);
	}
	
	/**
	 * Reserves length bytes, copies src[offset, offset+length) to the returned position, and
	 * commits that position only after the copy.
	 */
	public void write(byte[] src, int offset, int length) throws EOFException {
		int recordDataPos = reserve(length);
		mem.setBytes(recordDataPos, src, offset, length);
		commit(recordDataPos);
	}
	
	public static void main(String[] args) throws Exception {
		MMapWriterByteArray writer = new MMapWriterByteArray("/tmp/test.map", 8192, false);
		writer.open();
		Scanner scanner = new Scanner(System.in);
		while (true) {
			String line = scanner.next();
			byte[] data = line.getBytes();
			writer.write(data);
			// The check runs after the write, so the token exit is also stored before the loop
			// ends.
			if ("exit".equalsIgnoreCase(line)) {
				break;
			}
		}
		writer.close();
	}
}
