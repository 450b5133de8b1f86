package com.zoho.logs.common.util.mmap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * 
 * Memory Mapped File Writer
 * 
 */
public abstract class MMapWriter {

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(MMapWriter.class.getName());

    /* reference to the memory mapped file */
    protected MMapFile mem;

    /* file name */
    private final String fileName;

    /* size of the file */
    private final int fileSize;

    /* flag for append */
    private final boolean append;

    /**
     * 
     * @param fileName
     *            - name of the file
     * @param fileSize
     *            - size of the file
     * @param append
     *            - flag to append to an existing file
     */
    public MMapWriter(String fileName, int fileSize, boolean append) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.append = append;
    }

    /**
     * Open the file for writing
     * 
     * @throws IOException
     *             - if an I/O error occurs
     */
    public void open() throws IOException {
        // Without append the old file is removed so the header starts fresh.
        if (!append) {
            /* delete previous file */
            final File file = new File(fileName);
            file.delete();
        }
        try {
            /* open memory mapped file */
            mem = new MMapFile(fileName, fileSize);
        } catch (Exception e) {
            throw new IOException("Unable to open the file: " + fileName, e);
        }
        /* set the record start pos */
        if (append) {
            // Compare-and-swap only replaces zero, keeping positions already stored in an existing
            // file.
            mem.compareAndSwapInt(Constants.MAX_WRITE_POS, 0, Constants.FILE_HEADER_SIZE);
            mem.compareAndSwapInt(Constants.MAX_READ_POS, 0, Constants.FILE_HEADER_SIZE);
        } else {
            mem.putIntVolatile(Constants.MAX_WRITE_POS, Constants.FILE_HEADER_SIZE);
            mem.putIntVolatile(Constants.MAX_READ_POS, Constants.FILE_HEADER_SIZE);
        }
    }

    /**
     * Reserve a section of memory mapped file for writing.
     * 
     * <p>
     * The method will reserve the section of file and returns the starting position. The reservation section of file is
     * uncommitted and the status of the record will be {@link Constants#RECORD_UNCOMMITED}. The value returned from
     * this method must be passed to {@link MMapWriter#commit(int)}
     * 
     * @param size
     *            - the total byte size of the record
     * @return the position of the record in memory mapped file. The data will be written from this position onwards.
     * @throws EOFException
     *             - if the end of file was reached
     */
    public int reserve(int size) throws EOFException {
        int recordStartPos = mem.getInt(Constants.MAX_WRITE_POS);
        // Record needs 5 header bytes plus data; e.g. at pos 8 with size 100 the next write
        // position is 113.
        if ((recordStartPos + Constants.RECORD_HEADER_SIZE + size) > fileSize) {
            /* end of file */
            if ((recordStartPos + 1) <= fileSize) {
                /* set the EOF flag */
                mem.putByte(recordStartPos, Constants.EOF);
            }
            throw new EOFException("End of file was reached");
        }

        /* set the record size */
        int recordSizePos = recordStartPos + 1 /* commit flag */;
        // Size is written before the write position advances so the reader sees the size once the
        // record is in range.
        mem.getAndSetInt(recordSizePos, size);

        /* reserve the memory mapped file section/advance the write pos */
        mem.getAndAddInt(Constants.MAX_WRITE_POS, Constants.RECORD_HEADER_SIZE + size);

        int recordDataStartPos =  recordSizePos + 4 /* size field */;
        return recordDataStartPos;
    }

    /**
     * Marks the record(reserved earlier) written to file as committed.
     * 
     * <p>
     * <strong>This method must be called annotated with a memory fence, in order to ensure the proper hand off to the
     * reader.</strong>
     * 
     * @param recordDataStartPos
     *            - the start position of the data in the memory mapped buffer
     */
    public void commit(int recordDataStartPos) {
        // Steps back over the 4-byte size and status byte to the record start.
        int commitPos = recordDataStartPos - 4 /* size field */- 1 /* commit flag */;
        // Volatile write publishes the data bytes written before it to the reader polling the
        // status.
        mem.putByteVolatile(commitPos, Constants.RECORD_COMMITED);
    }

    /**
     * Close the memory mapped file
     * 
     * @throws IOException
     *             - if an I/O error occurs
     */
    public void close() throws IOException {
        try {
            mem.unmap();
        } catch (Exception e) {
            throw new IOException("Unable to close the file", e);
        }
    }
}
