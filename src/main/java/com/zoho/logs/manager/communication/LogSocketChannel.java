/*
 * Adapts a connected NIO SocketChannel to LogChannel. Reads, writes, addresses and half-close
 * calls delegate to the channel, while bind and receive return null because a socket is bound
 * through its own connect path, not this wrapper.
 */
package com.zoho.logs.manager.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

public class LogSocketChannel extends  LogChannel {


    public LogSocketChannel(SelectableChannel logSocketChannel){
        // The cast makes construction fail with ClassCastException for any channel that is not a
        // SocketChannel.
        this.logChannel = (SocketChannel) logSocketChannel;
    }

    @Override
    public  int write(ByteBuffer byteBuf) throws IOException{
         int bytesWritten = 0;
         while(byteBuf.hasRemaining()){
            bytesWritten +=getSocketChannel().write(byteBuf);
          }
          return bytesWritten;
    }

    @Override
    public int read(ByteBuffer byteBuf) throws IOException {
        // Returns -1 once the peer has closed its output.
        return getSocketChannel().read(byteBuf);
    }

    @Override
    public  InetSocketAddress getRemoteAddress() throws IOException {
        return (InetSocketAddress) getSocketChannel().getRemoteAddress();
    }

    @Override
    public  InetSocketAddress getLocalAddress() throws IOException {
        return (InetSocketAddress) getSocketChannel().getLocalAddress();
    }

    @Override
    public Channel bind(SocketAddress socketAddress){
        return null;
    }
    @Override
    public SocketAddress receive(ByteBuffer byteBuf){
        return null;
    }

    public SocketChannel getSocketChannel(){
        return (SocketChannel) this.logChannel;
    }

    /**
     * After this call, further reads return -1 while writing stays possible.
     */
    public void shutdownInput() throws NotYetConnectedException,IOException {
        ((SocketChannel)logChannel).shutdownInput();
    }

    /**
     * Ends the output side, so later writes on this channel throw while reads still work.
     */
    public void shutdownOutput() throws NotYetConnectedException,IOException {
        ((SocketChannel)logChannel).shutdownOutput();
    }
}
