package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.communication.buffer.allocator.BufferSizeAllocator;

import javax.net.ssl.SSLContext;

/**
 * <p>
 * This class holds the attributes to be used in creation of a {@link ListenPort} object
 * </p>
 *
 */
public class PortOptions {
    /**
     * The port to be listened upon
     */
    private int port;

    /**
     * The number of boss threads to be used. Boss threads accept and complete the connections,
     * delegating these connections to the worker threads
     */
    private int numOfBossThreads;

    /**
     * The number of worker threads to be used. Worker threads read and process requests
     */
    private int numOfWorkerThreads;

    /**
     * Display string.
     */
    private String displayStr;

    /**
     * Handler for the accepted connections
     */
    private ConnectionHandler handler;

    /**
     * An object of {@link BufferSizeAllocator} to be given to a reader
     */
    private BufferSizeAllocator alloc;

    /**
     * Flag set to true if optimized Selector is to be used or false otherwise
     */
    private boolean optimizedSelector;

    /**
     * An object of {@link SSLContext}
     */
    private SSLContext sslContext;

    /**
     * Boolean to indicate reader is used Direct Buffer supplied by {@link BufferSizeAllocator} or not
     */
    private boolean reusableBuffer;

    /**
     * Defaults to one boss thread and no SSLContext, so connections on this port are not wrapped
     * in SSL.
     */
    public PortOptions(int port, int numOfWorkerThreads, ConnectionHandler handler,
            BufferSizeAllocator alloc, boolean optimizedSelector, boolean reusableBuffer) {
        this(port, 1, numOfWorkerThreads, handler, alloc, optimizedSelector, null, reusableBuffer);
    }

    public PortOptions(int port, int numOfWorkerThreads, ConnectionHandler handler,
            BufferSizeAllocator alloc, boolean optimizedSelector, SSLContext sslContext,
            boolean reusableBuffer) {
        // Uses a single boss thread. Passing a non-null sslContext makes isSSLNeeded() return
        // true.
        this(port, 1, numOfWorkerThreads, handler, alloc, optimizedSelector, sslContext,
                reusableBuffer);
    }

    public PortOptions(int port, int numOfBossThreads, int numOfWorkerThreads,
            ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector,
            boolean reusableBuffer) {
        this(port, numOfBossThreads, numOfWorkerThreads, handler, alloc, optimizedSelector, null,
                reusableBuffer);
    }

    /**
     * Port, boss and worker counts are all zero here, and checkValues() rejects zero boss threads.
     */
    public PortOptions(ConnectionHandler handler, BufferSizeAllocator alloc,
            boolean optimizedSelector, boolean reusableBuffer) {
        this(0, 0, 0, handler, alloc, optimizedSelector, null, reusableBuffer);
    }

    public PortOptions(int port, int numOfBossThreads, int numOfWorkerThreads,
            ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector,
            SSLContext sslContext, boolean reusableBuffer) {
        super();
        this.port = port;
        this.numOfWorkerThreads = numOfWorkerThreads;
        this.numOfBossThreads = numOfBossThreads;
        this.handler = handler;
        this.alloc = alloc;
        this.optimizedSelector = optimizedSelector;
        this.reusableBuffer = reusableBuffer;
        this.sslContext = sslContext;

        // Built once from the port, so the display string always shows the port given at
        // construction.
        this.displayStr = "ListenOnPort:" + this.port;
    }

    public int getPort() {
        return port;
    }

    public int getNumOfBossThreads() {
        return numOfBossThreads;
    }

    public int getNumOfWorkerThreads() {
        return numOfWorkerThreads;
    }

    public String getDisplayStr() {
        return displayStr;
    }

    public ConnectionHandler getHandler() {
        return handler;
    }

    public BufferSizeAllocator getAllocator() {
        return alloc;
    }

    public boolean isAllocatorAvailable() {
        return (alloc != null);
    }

    public void setOptimizedSelector(boolean optimizedSelector) {
        this.optimizedSelector = optimizedSelector;
    }

    public boolean isReusableBuffer() {
        return reusableBuffer;
    }

    public boolean isOptimizedSelector() {
        return optimizedSelector;
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }

    /**
     * SSL is implied only by a non-null SSLContext; there is no separate flag.
     */
    public boolean isSSLNeeded() {
        return (sslContext != null);
    }

    /**
     * Rules checked: boss threads must not be zero, and an allocator and a handler must be set.
     * Negative thread counts and the port value are not checked.
     */
    public void checkValues() throws Exception {
        if (numOfBossThreads == 0) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.BOSS_THREAD_ZERO,
                    "At least one boss thread must be created");
        }
        if (alloc == null) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.BUFFER_SIZE_ALLOCATOR_NOT_SET,
                    "Buffer Size Allocator Not Set");
        }
        if(handler == null) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CONNECTION_HANDLER_NOT_SET,
                        "Connection Handler is not assigned");
        }
    }
}
