/*
 * Adapts an NIO ServerSocketChannel to LogChannel. Only bind and getLocalAddress reach the wrapped
 * channel, while the data and remote-address methods return 0 or null, because a listening socket
 * carries no data.
 */
package com.zoho.logs.manager.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ServerSocketChannel;

public class LogServerSocketChannel extends LogChannel {

    public LogServerSocketChannel(ServerSocketChannel logServerSocketChannel){
        this.logChannel = logServerSocketChannel;
    }

    /**
     * Reports zero bytes instead of throwing, so callers that write or read here see no transfer.
     */
    @Override
    public int write(ByteBuffer byteBuf){
        return 0;
    }

    @Override
    public int read(ByteBuffer byteBuf) {
        return 0;
    }
    @Override
    public Channel bind(SocketAddress socketAddress) throws IOException {
        // A null address binds to an automatically assigned local address.
        return getServerSocketChannel().bind(socketAddress);
    }

    /**
     * Always null, since a listening socket has no peer.
     */
    @Override
    public InetSocketAddress getRemoteAddress(){
        return null;
    }
    @Override
    public InetSocketAddress getLocalAddress() throws IOException{
        return (InetSocketAddress) getServerSocketChannel().getLocalAddress();
    }

    @Override
    public SocketAddress receive(ByteBuffer byteBuf){
        return null;
    }

    public  ServerSocketChannel getServerSocketChannel() {
        return (ServerSocketChannel)logChannel;
    }

    @Override
    public void shutdownInput() throws NotYetConnectedException {
        return;
    }

    @Override
    public void shutdownOutput() throws NotYetConnectedException {
        return;
    }
}
