/*
 * Static helpers for the log receiver's NIO networking: reading a connection's data into a buffer
 * and passing it to the port's handler, framing and sending acknowledgements, and closing
 * channels. Two helpers reach into JDK internals by reflection. One swaps a selector's
 * selected-key sets for a SelectedSelectionKeySet, and the other sets SO_REUSEPORT on a datagram
 * channel; both log and carry on when this fails. For UDP, each datagram is stored behind a header
 * holding a marker, a length, the sender's IPv4 address and the listening port.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.communication.buffer.registry.BufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.DelimiterBufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.MessageLenBufferRegistry;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class CommunicationUtil {
    private static final Logger LOGGER = Logger.getLogger(CommunicationUtil.class.getName());

    /**
     * Passed unchanged, together with SOL_SOCKET below, to the internal native option setter used
     * in setReusePort.
     */
    private static final int SO_REUSEPORT = 15;

    private static final int SOL_SOCKET = 1;

    /**
     * Replaces both the internal and the public selected-key sets of a JDK SelectorImpl with one
     * SelectedSelectionKeySet and returns it, so keys chosen by select land in that set. Returns
     * null when the selector is not a SelectorImpl or any reflective step throws; the selector
     * then keeps its own sets.
     */
    public static SelectedSelectionKeySet getOptimizedSelectedKeys(Selector selector) {
        SelectedSelectionKeySet selectedKeySet = new SelectedSelectionKeySet();
        Class<?> selectorImplClass;
        try {
            selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl");
            if (!selectorImplClass.isAssignableFrom(selector.getClass())) {
                return null;
            }
            Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
            Field publicSelectedKeysField = selectorImplClass.getDeclaredField("publicSelectedKeys");
            selectedKeysField.setAccessible(true);
            publicSelectedKeysField.setAccessible(true);

            selectedKeysField.set(selector, selectedKeySet);
            publicSelectedKeysField.set(selector, selectedKeySet);
            LOGGER.log(Level.INFO, "Successfully instrumented optimzed java.util.Set");
            return selectedKeySet;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Failed to instrument an optimized java.util.Set", t);
            return null;
        }
    }

    public static int readFromChannelPlain(ConnectionInfo connInfo, PortOperation portOperation, ByteBuffer byteBuffer) throws Exception {

        // A new buffer of the connection's size is allocated unless the port reuses buffers and
        // one was supplied. A freshly allocated buffer stays local to this call.
        if (!portOperation.getPortOptions().isReusableBuffer() || byteBuffer == null) {

            int size = connInfo.getSize();
            byteBuffer = ByteBuffer.allocate(size);
            LOGGER.log(Level.FINE, "Buffer Size to be allocated is {0}", size);
        }

        byteBuffer.clear();
        int bytesRead;

        if (portOperation.isUDPConnectionProcessor()) {

            // Leaves room for the header: the marker bytes, then three 4-byte ints for length,
            // IPv4 address and port. receive then writes the datagram after that header.
            byteBuffer.position(LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length + 4 + 4 + 4);

            SocketAddress remoteAdd = connInfo.getLogChannel().receive(byteBuffer);

            InetAddress inetAdd = ((InetSocketAddress) remoteAdd).getAddress();

            int port = portOperation.getPortOptions().getPort();

            int bufferPosition = byteBuffer.position();

            byteBuffer.position(0);

            byteBuffer.put(LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH);
            // The length covers everything after the length field. Example: a 10-byte marker and a
            // 100-byte datagram put the position at 122, so the stored length is 122 - 4 - 10 =
            // 108, which is the address, port and payload.
            byteBuffer.putInt(bufferPosition - 4 - LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length);
            // Writes the 4-byte IPv4 address; a non-IPv4 sender gets 4 zero bytes so the reserved
            // header size is kept.
            byteBuffer.put(inetAdd instanceof Inet4Address ? inetAdd.getAddress() : new byte[4]);
            byteBuffer.putInt(port);
            // Restoring the end position lets the flip below expose header and payload together.
            byteBuffer.position(bufferPosition);

            //An empty UDP buffer is reported as a negative read.
            bytesRead = byteBuffer.position() == 0? -1: byteBuffer.position();
        } else {
            bytesRead = connInfo.getLogChannel().read(byteBuffer);
        }

        LOGGER.log(Level.FINE, "No of bytes read {0}", bytesRead);

        // A negative count, as at end of stream, is returned without setting the data size or
        // calling the handler.
        if (bytesRead < 0) {
            return bytesRead;
        }

        connInfo.setDataSize(bytesRead);
        //Flip buffer before handing it to the handler
        byteBuffer.flip();

        portOperation.getPortOptions().getHandler().read(connInfo, byteBuffer);
        return bytesRead;
    }

    /**
     * Reads the channel's private file descriptor and calls the internal sun.nio.ch.Net setter
     * with the option set to 1. If any reflective step fails, the error is only logged and the
     * channel keeps its default.
     */
    public static void setReusePort(DatagramChannel channel) {
        LOGGER.log(Level.INFO, "Going instrumented reuse port option");
        try {
            Field fieldFd = channel.getClass().getDeclaredField("fd");
            fieldFd.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) fieldFd.get(channel);

            Class<?> netClass = Class.forName("sun.nio.ch.Net");
            Method methodSetIntOption0 = netClass.getDeclaredMethod("setIntOption0", FileDescriptor.class, boolean.class,
                                                                    int.class, int.class, int.class, boolean.class);

            methodSetIntOption0.setAccessible(true);
            methodSetIntOption0.invoke(null, fd, false, SOL_SOCKET, SO_REUSEPORT, 1, false);

            LOGGER.log(Level.INFO, "Successfully instrumented reuse port option");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to instrument reuse port option", e);
        }
    }

    /**
     * Example: 8 processors, a constant of 2 and 3 UDP threads give 8 * 2 - 3 = 13. No lower bound
     * is applied, so the result can be zero or negative.
     */
    public static int getNumberOfWorkerThreads(int multiplicationConstant, int numOfUdpThreads) {
        int numThreads = CommonUtil.getNumOfProcessors() * multiplicationConstant - numOfUdpThreads;
        return numThreads;
    }

    /**
     * Reads only the first byte, by absolute index, so the buffer position is unchanged. A '<'
     * selects delimiter framing; anything else selects length-prefixed framing.
     */
    public static BufferRegistry getBufferRegistry(ByteBuffer data) {
        if (data.get(0) == '<') {
            return new DelimiterBufferRegistry();
        } else {
            return new MessageLenBufferRegistry(1);
        }
    }

    //Send a length-prefixed ack, encrypted when an SSL engine is given
    public static void sendAck(LogChannel channel, int status, String message, String header, SSLEngine sslEngine) throws Exception {        
        byte responseBytes[] = LogManagerUtil.getResponseData(status, message, header);
        // The frame is a 4-byte big-endian length followed by the response bytes, flipped so it is
        // ready to be written or wrapped.
        ByteBuffer byteBuff = ByteBuffer.allocate(responseBytes.length + 4);
        byteBuff.putInt(responseBytes.length);
        byteBuff.put(responseBytes);
        byteBuff.flip();

        if (sslEngine != null) {
            ByteBuffer encryptedWriteBuf = ByteBuffer.allocate(1572864);
            SSLEngineResult sslEngineResult;
            while (byteBuff.hasRemaining()) {
                encryptedWriteBuf.clear();
                sslEngineResult = sslEngine.wrap(byteBuff, encryptedWriteBuf);
                // Any status other than OK, such as a buffer overflow or a closed engine, aborts
                // the ack with an exception.
                if (sslEngineResult.getStatus() != SSLEngineResult.Status.OK) {
                    throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SSL_HANDSHAKE_FAILURE, "Unable to form encrypted message");
                }
                encryptedWriteBuf.flip();
                // A single write call may not send the whole buffer, so it is repeated until
                // nothing is left before the buffer is cleared.
                while (encryptedWriteBuf.hasRemaining()) {
                    channel.write(encryptedWriteBuf);
                }
            }
        } else {
            channel.write(byteBuff);
        }
    }

    /**
     * Same as the five-argument form with a null header.
     */
    public static void sendAck(LogChannel channel, int status, String message, SSLEngine sslEngine) throws Exception {
        CommunicationUtil.sendAck(channel, status, message, null, sslEngine);
    }

    /**
     * Ignores null and logs any close failure instead of rethrowing it, so a failed close never
     * reaches the caller.
     */
    public static void closeLogChannel(LogChannel logChannel) {
        if (logChannel == null) {
            return;
        }

        try {
            logChannel.close();
        } catch (Exception e1) {
            LOGGER.log(Level.SEVERE, "Exception while closing the channel");
        }
    }
}
