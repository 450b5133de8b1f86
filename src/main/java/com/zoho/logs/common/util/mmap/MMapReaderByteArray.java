package com.zoho.logs.common.util.mmap;

import java.io.EOFException;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * 
 * An implementation of {@link MMapReader} with read interface returning byte array.
 * 
 */
public class MMapReaderByteArray extends MMapReader {

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(MMapReaderByteArray.class.getName());

    public MMapReaderByteArray(String fileName, int fileSize) {
        super(fileName, fileSize);
    }

    /**
     * Read the record from the file
     * 
     * <p>
     * The method will block while the next record is not yet committed.
     * 
     * @return byte array
     * @throws EOFException
     *             - if the end of file was reached
     * @throws InterruptedException
     *             - if interrupted while waiting
     */
    public byte[] read() throws EOFException, InterruptedException {
        // Polls every 100 ms until a committed record appears; throws at EOF.
        while (!next(100, TimeUnit.MILLISECONDS))
            ;
        byte[] data = new byte[recordSize()];
        mem.getBytes(recordPos(), data, 0, recordSize());
        return data;
    }

    /* demo */
    public static void main(String[] args) throws Exception {
        // 1024 * 8 = 8192-byte file; the loop ends on a record reading "exit".
        MMapReaderByteArray reader = new MMapReaderByteArray("/tmp/test.map", 1024 * 8);
        reader.open();
        String tmp;
        PrintStream out = System.out;
        do {
            byte[] data = reader.read();
            out.println(tmp = new String(data));
        } while (!"exit".equalsIgnoreCase(tmp));
        reader.close();
    }
}
