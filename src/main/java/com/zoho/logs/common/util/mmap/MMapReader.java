package com.zoho.logs.common.util.mmap;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Memory Mapped File Reader
 * 
 */
public abstract class MMapReader {

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(MMapReader.class.getName());

    /* reference to the memory mapped file */
    protected MMapFile mem;

    /* file name */
    private final String fileName;

    /* size of the file */
    private final int fileSize;

    /* next record position */
    private int nextRecordPos = Constants.FILE_HEADER_SIZE;;

    /* size of current record we have read */
    private int recordSize = -1;

    /* position of the current record */
    private int currentRecordPos = -1;

    /**
     * @param fileName
     *            - name of the file
     * @param fileSize
     *            - size of the file
     */
    public MMapReader(String fileName, int fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    /**
     * Open the file for reading
     * 
     * @throws IOException
     *             - if an I/O error occurs
     */
    public void open() throws IOException {
        try {
            mem = new MMapFile(fileName, fileSize);
            /* set the next record position to read position */
            nextRecordPos = mem.getInt(Constants.MAX_READ_POS);
        } catch (Exception e) {
            throw new IOException("Unable to open the file: " + fileName, e);
        }
    }

    /**
     * Read the next record, if any. Use {@link MMapReader#recordSize()} and {@link MMapReader#recordPos()} to get the
     * size and position of the record to read using the mapped file directly.
     * 
     * @return true, if next record can be read, else false
     * @throws EOFException
     *             if the end of file is encountered
     */
    public boolean next() throws EOFException {
        // A record ending exactly at the file size leaves no room for the EOF marker.
        byte commit = nextRecordPos < fileSize ? mem.getByteVolatile(nextRecordPos) : Constants.EOF;
        if (commit == Constants.EOF) {
            /* end of file */
            throw new EOFException("End of file was reached");
        }
        /* check if in committed state */
        if (commit == Constants.RECORD_COMMITED) {
            /* current record information */
            recordSize = mem.getInt(nextRecordPos + 1); // get record size
            // Data starts after the 1-byte status and 4-byte size; e.g. a record at 8 has data at
            // 13.
            currentRecordPos = nextRecordPos + 1 /* commit flag */+ 4 /* size field */;
            /* set pos for next record */
            nextRecordPos = currentRecordPos + recordSize;
            /* next record can be read */
            return true;
        }
        /* next record has not be committed and cannot be read */
        return false;
    }

    /**
     * Waits, if necessary, for the available next record to read.
     * 
     * <p>
     * This method returns true if if the next record can be read. The method will return false, if the specified
     * waiting time elapses before the next record is available.
     * 
     * <p>
     * To use this method you need a loop like this:
     * 
     * <pre>
     * <code>
     *      while (!next(<span style="color:red">&lt;timeout&gt;, &lt;timeUnit&gt;</span>)) {
     *      }
     * </code>
     * </pre>
     * 
     * The above code snippet should be used with care; if there are no more records ever coming, the loop will only
     * end when its thread is interrupted.
     * 
     * @param timeOut
     *            - the maximum time to wait
     * @param timeUnit
     *            - the time unit of the timeout argument
     * @return true, if the next record can be read
     * @throws EOFException
     *             - if end of the file was reached
     * @throws InterruptedException
     *             - if the current thread is interrupted while waiting. {@link Thread#sleep(long)}
     */
    public boolean next(long timeOut, TimeUnit timeUnit) throws EOFException, InterruptedException {
        // Waits only once; a false result after the sleep must be retried by the caller.
        if (next()) {
            return true;
        } else {
            Thread.currentThread();
            Thread.sleep(timeUnit.toMillis(timeOut));
            return next();
        }
    }

    /**
     * Skip to next available record, if any. Use {@link MMapReader#next()} to check if next record can be read.
     * 
     * <p>
     * <strong>Note: </strong> skip method should used only after checking if we are in synch with writer. Otherwise, it
     * might result in corruption.
     */
    public void skip() {
        // Reads the size of the record at the read position even if not committed; zero means the
        // writer has not reserved it.
        int recordSize = mem.getInt(nextRecordPos + 1); // get record size
        if (recordSize == 0) {
            /* we need a valid size */
            return;
        }
        int maxWritePos = mem.getInt(Constants.MAX_WRITE_POS);
        /* set the next record position */
        int nextRecordPos = this.nextRecordPos + 1 /* commit flag */+ 4 /* size field */ + recordSize;
        // Never moves beyond the writer's position.
        if (nextRecordPos <= maxWritePos) {
            this.nextRecordPos = nextRecordPos;
            LOGGER.log(Level.INFO, "Record skipped of size {0} - new pos {1}.", new Object[] { recordSize, nextRecordPos });
        }
    }

    /**
     * @return the size of the current record
     */
    protected int recordSize() {
        return recordSize;
    }

    /**
     * @return the position of the current record
     */
    protected int recordPos() {
        return currentRecordPos;
    }

    /**
     * Marks the records read as consumed. Persists the last record position and must be called before
     * {@link MMapReader#close()}.
     */
    public void commit() {
        // Persists the read position so a reader reopened later resumes after the last consumed
        // record.
        mem.getAndSetInt(Constants.MAX_READ_POS, nextRecordPos);
    }

    /**
     * Close the file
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
