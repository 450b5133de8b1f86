/*
 * Wraps an NIO selectable channel behind one type that socket, server socket and datagram
 * subclasses share. Each subclass constructor stores its concrete channel in logChannel and
 * implements reading, writing, binding and addressing. This base forwards blocking mode, selector
 * registration and close to that stored channel.
 */
package com.zoho.logs.manager.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;

public abstract class LogChannel {

  /**
   * Set by every subclass constructor. Close tolerates null, but configureBlocking and both
   * register methods call it directly.
   */
  protected  AbstractSelectableChannel logChannel=null;

  public  abstract int write(ByteBuffer byteBuf) throws IOException ;

  public  abstract int read(ByteBuffer byteBuf) throws IOException;

  public abstract Channel bind(SocketAddress socketAddress) throws IOException;

  public abstract SocketAddress receive(ByteBuffer byteBuf) throws IOException;

  public SelectableChannel configureBlocking(boolean block) throws IOException {
    return logChannel.configureBlocking(block);
  }

  public void close() throws IOException {
    if(logChannel!=null) {
      logChannel.close();
    }
  }
  public SelectionKey register(Selector sel, int ops) throws ClosedChannelException {
    return logChannel.register(sel,ops);
  }

  /**
   * The attachment object can later be read back from the returned key through attachment().
   */
  public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException {
    return logChannel.register(sel,ops,att);
  }

  public abstract InetSocketAddress getRemoteAddress() throws IOException;

  public abstract InetSocketAddress getLocalAddress() throws IOException;

  public abstract void shutdownInput() throws NotYetConnectedException,IOException;

  public abstract void shutdownOutput() throws NotYetConnectedException,IOException;
}
