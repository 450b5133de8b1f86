/*
 * Gives read and write access to one queue data file at queueDir/queueName/fileName through a
 * BufferStreamStorage, either a memory map of the file's first size bytes or a stream supplied by
 * the caller. Writers append records as 4-byte lengths followed by bytes, and each write sets a
 * dirty flag that flushPage clears. Readers decode one key/message record at a time with
 * getStringAndBytes. A write or record read made after close or a failed init first remaps the
 * whole page.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes;
import com.zoho.logs.common.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PageResource {
    private String queueName;
    private String queueDir;
    private String fileName;
    private RandomAccessFile raf;
    private FileChannel fc;
    private BufferStreamStorage buffer;
    /**
     * Counts consecutive failed write reinitialisations; it is reset only when the retry loop
     * gives up, not after a success.
     */
    private int retryPageResourceForWriteCount = 0;

    private boolean isDirty = false;
    /**
     * Reused result array: getStringAndBytes fills and returns this same instance each time, so a
     * caller must take its values before the next read.
     */
    private Object obj[] = new Object[3];

    /**
     * Starts true so an instance never initialised is treated like a closed one and reinitialised
     * on its first write or record read.
     */
    private boolean isClosed = true;

    private static final String READ_MODE = "r";
    private static final String WRITE_MODE = "rw";
    private static final Logger LOGGER = Logger.getLogger(PageResource.class.getName());

    public PageResource(String queueDir,String queueName, String fileName) {
        this.fileName = fileName;
        this.queueName = queueName;
        this.queueDir = queueDir;
    }

    public void initForReadWrite(int position, int size) throws Exception{
        LOGGER.log(Level.FINE, "STARTED : creating PageResource for file {0} in readAndWrite mode", fileName);
        initInternal(WRITE_MODE, position,size,null);
        LOGGER.log(Level.FINE, "COMPLETED : created PageResource for file {0} in readAndWrite mode", fileName);
    }

    public void initForRead(int position, int size, BufferStreamStorage stream) throws Exception{
        LOGGER.log(Level.FINE, "STARTED : creating PageResource for file {0} in read mode", fileName);
        initInternal(READ_MODE, position, size, stream);
        LOGGER.log(Level.FINE, "COMPLETED : created PageResource for file {0} in read mode", fileName);
    }



    /**
     * A given stream becomes the storage directly and position and size are ignored; otherwise the
     * file is mapped from offset 0 for size bytes and the cursor moved to position. Closing the
     * channel and file in finally is fine because a mapped buffer stays valid after its channel
     * closes, and isClosed turns false only after mapping succeeds, so the warning marks a failed
     * init.
     */
    private void initInternal( String mode, int position , int size,BufferStreamStorage stream) throws Exception{
        try{
        	if(stream!=null) {
        		buffer = stream;
        		isClosed = false;
        		return;
        	}
        File baseDirAsFile = new File(queueDir);
        File dirFile = new File(baseDirAsFile, queueName);
        File file = new File(dirFile, fileName);
        raf = new RandomAccessFile(file, mode);
        fc  = raf.getChannel();
        FileChannel.MapMode mapMode = FileChannel.MapMode.READ_ONLY;
        if (WRITE_MODE.equals(mode)) {
            mapMode = FileChannel.MapMode.READ_WRITE;
            buffer = new BufferStorage(fc.map(mapMode, 0, size));
            buffer.position(position);
        }
        else {
            buffer = new BufferStorage(fc.map(mapMode, 0, size));
            buffer.position(position);;
        }
        isClosed = false;
        
        }
        finally{
        	if(fc!=null) {
        		fc.close();
        	}
        	if(raf!=null) {
        		raf.close();
        	}
        	if(isClosed){
        		LOGGER.log(Level.WARNING,"Page Not initalised properly for {0} : {1} ",new Object[]{queueName,fileName});
        	}
        }
    }


    /**
     * Marks the page closed before releasing anything, so a later write or record read remaps the
     * file instead of using the released storage.
     */
    public void close() throws Exception {
    	isClosed = true;
    	LOGGER.log(Level.FINE,"Closing Page Resource for {0} : {1} ",new Object[]{queueName,fileName});
        if( fc != null){
          IOUtil.close(fc);
        }
        if( raf != null){
          IOUtil.close(raf);
        }
        if(buffer != null) {
        	buffer.close();
        }
    }

    public void writeInt(int val) throws Exception{
        if(isClosed) {
        	reTryInitPageResource(WRITE_MODE);
        }
        buffer.putInt(val);
      
        isDirty = true;
    }
    
    public void writeInt(int pos,int val) throws Exception{
        if(isClosed) {
        	reTryInitPageResource(WRITE_MODE);
        }
        buffer.putInt(pos,val);
        isDirty = true;
    }

    public void writeBytesWithLen(byte[] messageBytes) throws Exception {
        writeInt(messageBytes.length);
        write(messageBytes);
    }

    public void writeBuffer(ByteBuffer buffers) throws Exception {
       write(buffers);                                                       
    }


    public void writeStrAndBytes(byte[] key, byte[] messageBytes) throws Exception {
    	if(isClosed){
        	reTryInitPageResource(WRITE_MODE);
        }
        writeBytesWithLen(key);
        writeBytesWithLen(messageBytes);
    }
    
    /**
     * The key is written as given, with no length prefix, followed by one combined length for the
     * message bytes plus the buffer's remaining bytes, and then both payloads; 40 message bytes
     * and 60 remaining buffer bytes give a length of 100.
     */
    public void writeStrAndBytesAndBuffer(byte[] key, byte[] messageBytes, ByteBuffer buffer) throws Exception {
    	if(isClosed){
        	reTryInitPageResource(WRITE_MODE);
        }
        write(key);
        writeInt(messageBytes.length+buffer.remaining());
        write(messageBytes);
        writeBuffer(buffer);
    }
    
    public void writeStrAndBuffer(byte[] key,ByteBuffer buffer) throws Exception {
    	if(isClosed){
        	reTryInitPageResource(WRITE_MODE);
        }
        write(key);
        writeBuffer(buffer);
    }
   
    public void write(int pos,byte[] messageBytes) throws Exception {
    	move(pos);
        write(messageBytes);
    }
    private void write(byte[] messageBytes) throws Exception {
        buffer.put(messageBytes);
        isDirty =true;
    }
    private void write(ByteBuffer buffers) throws Exception {
        buffer.put(buffers);
        isDirty =true;
      }

    public int getInt(int pos) throws Exception{
        int len  = buffer.getInt(pos);
        return len;
    }

    // Record layout: key length, key bytes, message length, message bytes; a key length of -1 marks the end of data
    public Object[] getStringAndBytes(int pos, MetaData meta) throws Exception { 
    	if(isClosed) {
        	reTryInitPageResource(READ_MODE);
        }
    	// Reads from an absolute offset: a key length of -1 returns null as the end marker, 0,
    	// anything below -1 and anything above 256 throw, and otherwise the message follows the
    	// key. totalSize counts only key and message bytes, so a 10-byte key and a 100-byte
    	// message report 110 but take 118 bytes with their two 4-byte lengths.
    	int len  = getInt(pos);
    	pos = pos+4;
        if(len==-1) {
        	LOGGER.log(Level.INFO, "EOF reached {0} Pos {1} Meta: {2}",new Object[] {len,pos,meta==null?0:meta.toString()});
        	return null;
        }
        if(len < -1 || len == 0) {
        	LOGGER.log(Level.SEVERE, "Requested Unique Key is negative {0}, read filename is {1}. and read position is {2} ",new Object[]{len,fileName,pos});
        	throw new LogManagerException(LogManagerErrorCodes.UNIQUE_KEY_LENGTH_NEGATIVE,"Requested unique key is negative and requested length is "+len);
        }
    	if(len > 256) {
    		LOGGER.log(Level.INFO, "Requested Unique Key length is {0}",len);
    		throw new LogManagerException(LogManagerErrorCodes.UNIQUE_KEY_LENGTH_LARGE,"Requested Unique Key length is "+len);
    	}
       	String str = getString(pos, len);
       	if(str==null || str.isEmpty()){
       		LOGGER.log(Level.SEVERE, "Requested Unique Key is empty");
       	}
        pos = pos + str.length();
       	byte[] b = getBytesWithLenBefore(pos);
       	int totalSize = len+b.length; 
       	obj[0] = totalSize;
      	obj[1] = str;
      	obj[2] = b;
        return obj;

    }

    private String getString(int pos, int len) throws Exception{
        byte[] dataBytes = getBytes(pos, len);
        String str = new String(dataBytes);
        return str;
    }

    public byte [] getBytes(int pos,int len) throws Exception{
        byte[] dataBytes = new byte[len];
        buffer.position(pos);
        buffer.get(dataBytes, 0, len);
        return dataBytes;
    }

    private byte[] getBytesWithLenBefore(int pos) throws Exception {
        int len = getInt(pos);
        // Message bodies are capped at 256 KiB, 262144 bytes; a larger length is treated as
        // corruption rather than read.
        if(len > 256*1024) {
    		LOGGER.log(Level.INFO, "Requested Message length is {0}",len);
    		throw new LogManagerException(LogManagerErrorCodes.MESSAGE_LENGTH_LARGE,"Requested Message length is "+len);
    	}
        pos = pos+4;
        byte[] toRet = getBytes(pos, len);
        return toRet;
    }

    public void move(int position) throws Exception {
        buffer.position(position);
    }

    /**
     * In write mode, with the counter at zero, six attempts in a row are made before the counter
     * resets and LogManagerException is thrown, and since a success leaves the counter as it is,
     * later calls get fewer tries. Read mode tries once and lets its exception propagate.
     */
    private void reTryInitPageResource(String mode) throws Exception{
        if (mode.equals(WRITE_MODE)){
            while(true){
                try{
                    reInitPageResource(WRITE_MODE);
                    break;
                }catch(Exception e){
                    if(retryPageResourceForWriteCount < 5){
                        retryPageResourceForWriteCount++;
                    }
                    else{
                        retryPageResourceForWriteCount = 0;
                        throw new LogManagerException(LogManagerErrorCodes.UNABLE_TO_CREATE_PAGE_RESOURCE_FOR_WRITE_FILE,"Unable to create PageResource");
                    }
                }
            }
        }
        else{
            reInitPageResource(READ_MODE);
        }
    }

    /**
     * Always maps the full PAGE_SIZE with the cursor at 0, whatever position the page held before
     * it closed.
     */
    private void reInitPageResource(String mode) throws Exception{
        try {
            LOGGER.log(Level.INFO,"PageResource not initialized properly for file {0} with mode {1}",new Object[]{fileName,mode});
            initInternal(mode, 0,MMapQueueConstants.PAGE_SIZE,null);

        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception while retrying creating pageResource",e);
            throw e;
        }
    }

    public String getFileName() {
        return fileName;
    }

	/**
	 * The dirty flag is cleared only if the storage flush returns without throwing.
	 */
	public void flushPage() throws IOException {
		buffer.flush();
		isDirty = false;
	}

	public boolean isDirty() {
		return isDirty;
	}



}
