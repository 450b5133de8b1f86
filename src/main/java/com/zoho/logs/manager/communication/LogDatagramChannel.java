/*
 * Adapts an NIO DatagramChannel to LogChannel. Read, write, bind, receive and the address methods
 * delegate to the wrapped channel, and both shutdown methods do nothing.
 */
package com.zoho.logs.manager.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;

public class LogDatagramChannel extends LogChannel {

    public LogDatagramChannel(DatagramChannel logDatagramChannel){
        this.logChannel = logDatagramChannel;
    }

    @Override
    public int write(ByteBuffer byteBuf) throws IOException {
        // Calls write until the buffer is drained and returns the total. A DatagramChannel write
        // requires the channel to be connected.
        int bytesWritten = 0;
        while (byteBuf.hasRemaining()) {
            bytesWritten += getDatagramChannel().write(byteBuf);
        }
        return bytesWritten;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Like write, read on a DatagramChannel works only once the channel is connected.
        return getDatagramChannel().read(dst);
    }

    /**
     * Yields null when the channel is not connected.
     */
    public InetSocketAddress getRemoteAddress() throws IOException {
        return (InetSocketAddress) getDatagramChannel().getRemoteAddress();
    }
    public InetSocketAddress getLocalAddress() throws IOException {
        return (InetSocketAddress) getDatagramChannel().getLocalAddress();
    }

    @Override
    public Channel bind(SocketAddress socketAddress) throws IOException {
        return getDatagramChannel().bind(socketAddress);
    }
    @Override
    public SocketAddress receive(ByteBuffer byteBuf) throws IOException {
        return getDatagramChannel().receive(byteBuf);
    }

    public  DatagramChannel getDatagramChannel() {
        return (DatagramChannel)logChannel;
    }
    /**
     * Datagram channels have no half-close, so both shutdown calls return without effect.
     */
    @Override
    public void shutdownInput() throws NotYetConnectedException {
        return;
    }

    @Override
    public void shutdownOutput() throws NotYetConnectedException {
        return;
    }
}
