package com.zoho.logs.manager.communication.buffer.allocator;

/**
 * <p>
 * This interface holds abstract methods to get the initial buffer size to be supplied
 * as well as the method providing the size of buffer default app buffer size.
 * </p>
 * <p>
 * This interface is given to {@link BufferedStream} objects to get their app and net allocators
 * </p>
 *
 */
public interface BufferSizeAllocator {
    /**
     * Gets the initial buffer size to create a buffer.
     *
     * @return the initial buffer size
     */
    public int getInitialAppBufferSize();

    /**
     * Gets a buffer size.
     *
     * @param bufferSize
     *            the buffer size
     * @param actualReadSize
     *            the actual read size
     * @return the app buffer size
     */
    public int getAppBufferSize(int bufferSize, int actualReadSize);
    
    /**
     * @return the initial network buffer size to create a buffer.
     */
    public int getInitialNetBufferSize();
}
