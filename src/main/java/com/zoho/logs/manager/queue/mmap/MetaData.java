/*
 * Holds a queue's read and write cursors: a file number, the derived file name and a byte position
 * for each side, plus a separately published snapshot of the writer's file and position for
 * readers. File names follow queueName_number.bin, and setting a file number recomputes its name,
 * so a name and its number always match.
 */
package com.zoho.logs.manager.queue.mmap;

import java.util.concurrent.atomic.AtomicInteger;

public class MetaData {

    private int version;
    private String readFileName;
    /**
     * Atomic so updateReadPosition can advance the position without losing increments made at the
     * same time by other threads.
     */
    private AtomicInteger readPosition = new AtomicInteger();
    private String writeFileName;
    private AtomicInteger writePosition = new AtomicInteger(); 

    /**
     * Volatile so values set by updateWriteMetaForRead on one thread are seen by reader threads.
     */
    private volatile String writeFileNameForRead;
    private volatile int writeFileNumberForRead;
    private volatile int writePositionForRead;

    private int readFileNumber;
    private int writeFileNumber;
    private String queueName;
    /**
     * True only when the owning queue is an MMapQueue, and it decides whether toString includes
     * the reader snapshot.
     */
    boolean  isNewQueue = false;
    
    MetaData(AbstractMMapQueue queue){
        queueName = queue.getName();
        if(queue instanceof MMapQueue){
        	isNewQueue = true;
        }    
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getReadFileName() {
        return readFileName;
    }
    public int getReadFileNumber() {
        return readFileNumber;
    }

    public void setReadFileNumber(int readFileNumber) {
        this.readFileNumber = readFileNumber;
        this.readFileName = getFileName(readFileNumber);
    }

    /**
     * For queue "app" and file number 7 this gives "app_7.bin".
     */
    public String getFileName(int fileNumber) {
        return queueName+"_"+fileNumber+".bin";
    }
    public int getReadPosition() {
        return readPosition.get();
    }
    public void setReadPosition(int readPosition) {
        this.readPosition.set(readPosition);
    }
    public void updateReadPosition(int len){
        readPosition.getAndAdd(len);
    }
    public String getWriteFileName() {
        return writeFileName;
    }
    public int getWriteFileNumber() {
        return writeFileNumber;
    }

    public void setWriteFileNumber(int writeFileNumber) {
        this.writeFileNumber = writeFileNumber;
        this.writeFileName = getFileName(this.writeFileNumber);
    }
    public int getWritePosition() {
        return writePosition.get();
    }
    public void setWritePosition(int writePosition) {
        this.writePosition.set(writePosition);
    }
    public void updateWritePosition(int len){
         writePosition.getAndAdd(len);
    }
    @Override
    public String toString() {
    	if(!isNewQueue) {
    		return "MetaData [readFileName=" + readFileName + ", readPosition=" + readPosition + ", writeFileName="
    				+ writeFileName + ", writePosition=" + writePosition + "]";
    	}
        return "MetaData [readFileName=" + readFileName + ", readPosition=" + readPosition + ", writeFileName="
        + writeFileName + ", writePosition=" + writePosition+", writeFileNameForRead="+writeFileNameForRead+", writePositionForRead="+writePositionForRead+"]";
    }
    /**
     * Moves the reader to the next file only while it is behind the writer; once both are on the
     * same file, the reader stays on the writer's file number.
     */
    public int getNextReadFileNumber() {
        if (readFileNumber < writeFileNumber) {
            return getNextFileNumber(readFileNumber);
        }
        return writeFileNumber;
    }
    
    public int getNextWriteFileNumber() {
        return getNextFileNumber(writeFileNumber);
    }
    
    /**
     * Counts up and wraps to 0 after Integer.MAX_VALUE, so 5 gives 6 and Integer.MAX_VALUE gives 0
     * rather than overflowing to a negative number.
     */
    private int getNextFileNumber(int number) {
        if (Integer.MAX_VALUE > number) {
            return ++number;
        } else {
            return 0;
        }
    }
    public void updateWriteMetaForRead (int writeFileNumberForRead,int writePositionForRead) {
        this.writeFileNameForRead  = getFileName(writeFileNumberForRead);
        this.writeFileNumberForRead = writeFileNumberForRead ;
        this.writePositionForRead = writePositionForRead;
    }
    public String getWriteFileNameForRead() {
        return writeFileNameForRead;
    }
    public int getWriteFileNumberForRead() {
        return writeFileNumberForRead;
    }
    public int getWritePositionForRead() {
        return writePositionForRead;
    }
}
