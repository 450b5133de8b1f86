/*
 * Gives each thread its own view of one memory-mapped page. ThreadLocalByteBuffer hands every
 * thread a duplicate of the mapped buffer, so all threads see the same bytes but each keeps its
 * own position and limit. Relative calls (position, get, put, putInt(int)) move only the calling
 * thread's position, while getInt(pos) and putInt(pos, val) use absolute offsets. flush forces the
 * shared mapping to storage, and close releases it through a cleaner found by reflection.
 */
package com.zoho.logs.manager.queue.mmap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BufferStorage implements BufferStreamStorage 
{
    private static final Logger LOGGER = Logger.getLogger(BufferStorage.class.getName());

    /**
     * Holds the original buffer plus per-thread duplicates created on first use; getSourceBuffer
     * returns the original for flush, close and getBuffer.
     */
    private ThreadLocalByteBuffer buffer;

    public BufferStorage(MappedByteBuffer mappedBuffer) {
        this.buffer = new ThreadLocalByteBuffer(mappedBuffer);
    }

    /**
     * Sets the position only on this thread's duplicate, so a following relative get or put must
     * run on the same thread to start there.
     */
    @Override
    public void position(int position) 
    {
        ((MappedByteBuffer) buffer.get()).position(position);
    }

    @Override
    public void get(byte[] bytes, int startPosition, int endPosition) 
    {
        // ByteBuffer.get uses the second argument as the offset into bytes and the third as the
        // number of bytes to copy, reading from this thread's position onward.
        this.buffer.get().get(bytes, startPosition, endPosition);
    }

    @Override
    public void putInt(int value) 
    {
        this.buffer.get().putInt(value);
    }

    @Override
    public void put(byte[] messageBytes) 
    {
        this.buffer.get().put(messageBytes);
    }

    @Override
    public int getInt(int pos) 
    {
        return buffer.get().getInt(pos);
    }

    @Override
    public boolean isDirect() 
    {
        return buffer.get().isDirect();
    }

    @Override
    public void putInt(int pos, int val) 
    {
        this.buffer.get().putInt(pos, val);
    }

    /**
     * Releases the mapping of the source buffer, which also backs every thread's duplicate.
     */
    @Override
    public void close() 
    {
        Cleaner.clean(buffer.getSourceBuffer());
    }

    /**
     * Looks up DirectByteBuffer.cleaner() and the clean() method of its return type once, in the
     * static block; if any lookup throws, the error is logged, CLEAN_SUPPORTED stays false and
     * clean does nothing.
     */
    private static class Cleaner 
    {
        private static final String JN_BYTE_BUFFER_CLEANER_CLEAN_METHOD = "clean";
        private static final String JN_DIRECT_BYTE_BUFFER_CLEANER_GET_METHOD = "cleaner";
        private static final String JN_DIRECT_BYTE_BUFFER_CLASS = "java.nio.DirectByteBuffer";

        public static final boolean CLEAN_SUPPORTED;

        private static final Method DIRECT_BUFFER_CLEANER;

        private static final Method DIRECT_BUFFER_CLEANER_CLEAN;

        static {
            Method directBufferCleaner = null;
            Method directBufferCleanerClean = null;
            boolean cleanSupported = false;
            try {
                final Class<?> cls = Class.forName(JN_DIRECT_BYTE_BUFFER_CLASS);
                directBufferCleaner = cls.getMethod(JN_DIRECT_BYTE_BUFFER_CLEANER_GET_METHOD);
                directBufferCleaner.setAccessible(true);
                directBufferCleanerClean = directBufferCleaner.getReturnType().getMethod(JN_BYTE_BUFFER_CLEANER_CLEAN_METHOD);
                directBufferCleanerClean.setAccessible(true);
                cleanSupported = true;
            } catch (Exception e) {
        		LOGGER.log(Level.SEVERE, "Exception in initializing Buffer Cleaner", e);
                cleanSupported = false;
            }
            CLEAN_SUPPORTED = cleanSupported;
            DIRECT_BUFFER_CLEANER = directBufferCleaner;
            DIRECT_BUFFER_CLEANER_CLEAN = directBufferCleanerClean;
        }
        
        /**
         * Null and non-direct buffers are skipped, and a failure while invoking the cleaner is
         * logged rather than rethrown.
         */
        public static void clean(final ByteBuffer buffer) 
        {
            if (buffer == null) {
                return;
            }
            
            if (CLEAN_SUPPORTED && buffer.isDirect()) 
            {
                try 
                {
                    Object cleaner = DIRECT_BUFFER_CLEANER.invoke(buffer);
                    DIRECT_BUFFER_CLEANER_CLEAN.invoke(cleaner);
                } 
                catch (Exception e) {
                  LOGGER.log(Level.SEVERE, "Exception in cleaning bytebuffer", e);
                }

            } 
        }
    }

    @Override
    public Buffer getBuffer() {
        return this.buffer.getSourceBuffer();
    }

    @Override
    public void flush() {
    	this.buffer.getSourceBuffer().force();
    }

    private static class ThreadLocalByteBuffer extends ThreadLocal<MappedByteBuffer> {

        private MappedByteBuffer src;

        public ThreadLocalByteBuffer(final MappedByteBuffer src) {
            this.src = src;
        }

        public MappedByteBuffer getSourceBuffer() {
            return src;
        }

        /**
         * Runs on a thread's first get(); the duplicate copies the source's position and limit at
         * that moment and shares its content.
         */
        @Override
        protected synchronized MappedByteBuffer initialValue() {
            final MappedByteBuffer dup = (MappedByteBuffer) src.duplicate();
            return dup;
        }
    }

	@Override
	public void put(ByteBuffer buffer) throws IOException {
		this.buffer.get().put(buffer);
	}

}
