package com.zoho.logs.manager.communication.buffer.allocator;

import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * This Allocator will create a dummy {@code SSLSession} object to get the net and app
 * buffer sizes withe encrypted and decrypted data.
 *
 */
public class SSLSessionBasedBufferSizeAllocator implements BufferSizeAllocator {

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(SSLSessionBasedBufferSizeAllocator.class.getName());

    private int decryptedBufSize;
    private int encryptedBufSize;

    /**
     * Sizes come from a throwaway engine session of the given context, which is invalidated right
     * after. They are fixed for the life of this allocator.
     */
    public SSLSessionBasedBufferSizeAllocator(SSLContext sslConntext) {
        final SSLSession dummySession = sslConntext.createSSLEngine().getSession();
        decryptedBufSize = dummySession.getApplicationBufferSize();
        encryptedBufSize = dummySession.getPacketBufferSize();
        dummySession.invalidate();
    }

    @Override
    public int getInitialAppBufferSize() {
        return decryptedBufSize;
    }

    @Override
    public int getAppBufferSize(int bufferSize, int actualReadSize) {
        // Always the session's application buffer size, whatever was read.
        return decryptedBufSize;
    }

    @Override
    public int getInitialNetBufferSize() {
        // Packet buffer size, large enough for one encrypted record from this context.
        return encryptedBufSize;
    }

}
