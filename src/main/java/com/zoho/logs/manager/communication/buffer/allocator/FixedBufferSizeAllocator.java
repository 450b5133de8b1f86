package com.zoho.logs.manager.communication.buffer.allocator;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;

import java.util.logging.Logger;

/**
 * This {@code BufferSizeAllocator} is used to allocate a fixed size buffer irrespective of
 * number of bytes read.
 * 
 * 
 * @see BufferSizeAllocator
 * @see BufferedStream
 */
public class FixedBufferSizeAllocator implements BufferSizeAllocator {
    private static final Logger LOGGER = Logger
            .getLogger(FixedBufferSizeAllocator.class.getName());

    /**
     * The size of the allocator.
     */
    private int size;
    
    /**
     * Instantiates a new fixed buffer size allocator.
     *
     * @param size the size
     */
    public FixedBufferSizeAllocator(int size) throws LogException {
        // The same size is returned for app and net buffers whatever is read. Zero is accepted and
        // only negatives are rejected.
        this.size = size;
        checkValues();
    }

    @Override
    public int getInitialAppBufferSize() {
        return size;
    }
    
    @Override 
    public int getInitialNetBufferSize() {
        return size;
    }

    @Override
    public int getAppBufferSize(int bufferSize, int actualReadSize) {
        return size;
    }
    
    private void checkValues() throws LogException {
        if(size < 0) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.NEGATIVE_SIZE, "Negative buffer size" + size);
        }
    }
}
