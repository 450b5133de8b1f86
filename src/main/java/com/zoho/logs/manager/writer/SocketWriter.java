/*
 * Writes log entries over a non-blocking socket, sending a 4-byte big-endian length header ahead
 * of each entry. open resolves host and port from the writer conf, refreshes them from the agent
 * conf when the two differ, creates the NIO selector and registers a SocketResponseReader for it.
 * close unregisters that reader and closes the channel and selector. rotate rechecks the agent
 * conf and signals a changed host or port by throwing. The header and buffer helpers are shared
 * with MultiplexedSocketWriter.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.SocketConnectionManager;
import com.zoho.logs.manager.communication.LogSocketChannel;
import com.zoho.logs.manager.executor.LogManagerSocketReader;
import com.zoho.logs.manager.reader.SocketResponseReader;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketWriter extends LogWriter
{
    private static final Logger LOGGER = Logger.getLogger(SocketWriter.class.getName());
    protected Selector          selector = null;
    protected int               port;
    protected String            host;
    /**
     * Reused for every write: slot 0 holds the length header and slot 1 the wrapped entry.
     */
    protected ByteBuffer[]      headerAndData = new ByteBuffer[2];
    ByteBuffer                  headerBuffer = ByteBuffer.allocate(4);

    public SocketWriter(LogManager logManager, WriterConf writerConf)
    {
        super(logManager, writerConf);
    }

    @Override
    public int rotate() throws Exception
    {
        // On a change, the conf is updated and the rotation time recorded before
        // HOST_PORT_MODIFIED is thrown, so a later open reads the new values.
        if (isHostPortModified())
        {
            updateHostAndPort();
            setLastRotatedTime(DateUtil.getCurrentTimeMillis());
            throw new LogManagerException(LogManagerErrorCodes.HOST_PORT_MODIFIED, "Host port changed");
        }
        setLastRotatedTime(DateUtil.getCurrentTimeMillis());
        return 4;
    }

    @Override
    public boolean isRotateSupported()
    {
        // Rotation, and with it host and port tracking, is off in multi-master mode.
        return !ServerIdentifier.isMultiMaster();
    }

    protected boolean isHostPortModified() throws Exception
    {
        if (!isRotateSupported())
        {
            return false;
        }

        if (!ServerIdentifier.isMultiMaster() && logManager.getLogManagerProperties().getAgentConf() != null)
        {
            // Counts as changed when the configured host without its domain suffix differs,
            // ignoring case, from the agent host, or when the ports differ.
            return !((SocketWriterConf) writerConf).getHostWithoutSuffix().equalsIgnoreCase(logManager.getLogManagerProperties().getAgentConf().getHost()) || ((SocketWriterConf) writerConf).getPort() != logManager.getLogManagerProperties().getAgentConf().getPort();
        }
        return false;
    }

    /**
     * Updates only the conf; the host and port fields keep their old values until
     * initializeHostAndPort runs again.
     */
    protected void updateHostAndPort() throws Exception
    {
        LOGGER.log(Level.INFO, "Old host and port is{0}:{1}, New host and port is {2}:{3}", new Object[]
        { ((SocketWriterConf) writerConf).getHostWithoutSuffix(), ((SocketWriterConf) writerConf).getPort(), logManager.getLogManagerProperties().getAgentConf().getHost(), logManager.getLogManagerProperties().getAgentConf().getPort() });
        

        ((SocketWriterConf) writerConf).updateHost(logManager.getLogManagerProperties().getAgentConf().getHost());
        ((SocketWriterConf) writerConf).updatePort(logManager.getLogManagerProperties().getAgentConf().getPort());
    }

    @Override
    public boolean isDummyPacketToBeSend()
    {
        return true;
    }

    @Override
    public void open() throws Exception
    {
        initializeHostAndPort();

        if (isHostPortModified())
        {
            updateHostAndPort();
            // Re-reads the fields so the selector below connects to the updated host and port.
            initializeHostAndPort();
        }
        selector = SocketConnectionManager.createNIOSocket(host, port);

        isHeaderWritten = false;
        // The reader is registered against this selector, which close later uses to remove it.
        SocketResponseReader responseReader = new SocketResponseReader(selector);
        logManager.setSocketResponseReader(responseReader);
        LogManagerSocketReader.addSocketReader(responseReader, logManager);
    }

    protected void initializeHostAndPort() throws Exception
    {
        Object[] hostAndPort = getHostAndPort();
        port = ((Integer) hostAndPort[1]).intValue();
        host = String.valueOf(hostAndPort[0]);
        LOGGER.log(Level.INFO, "Host is {0}, Port is {1}", new Object[]
        { host, port });
    }

    public Object[] getHostAndPort() throws Exception
    {
        Object[] hostAndPort = new Object[2];
        // The host comes from SocketWriterConf.getHost, so it already carries the domain suffix or
        // has been resolved from localhost.
        hostAndPort[0] = getSocketWriterConf().getHost();
        hostAndPort[1] = getSocketWriterConf().getPort();
        return hostAndPort;
    }

    @Override
    public int write(byte[] data) throws Exception
    {
        // Null data sends nothing and returns 1.
        if (data == null)
        {
            return 1;
        }
        if (data.length > 2097152)
        {
            LOGGER.log(Level.INFO, "Discarding a log as its more than 2MB for {0}.", uniqueKey);
        }
        // The header holds only the length, with no log type. Example: a 300-byte entry is sent as
        // the 4 bytes 00 00 01 2C followed by the 300 bytes.
        resetAndSetLogDataHeaderBuffer(headerBuffer, data.length, null);
        setHeaderAndData(headerAndData, headerBuffer, data);
        write();
        return getWriteSuccessStatus();
    }

    private void write() throws Exception
    {
        // Waits up to 500 ms. If no key is selected, it throws CHANNEL_NOT_READY, which
        // close(Exception) treats as transient.
        int count = selector.select(500L);

        Set<SelectionKey> keys = selector.selectedKeys();
        Iterator<SelectionKey> it = keys.iterator();

        if (count == 0 && !it.hasNext())
        {
            LOGGER.log(Level.SEVERE, "No channel is ready for write operation");
            throw new LogManagerException(LogManagerErrorCodes.CHANNEL_NOT_READY, "Channel is not ready within 10 secs");
        }

        // Checked after the select, so a stopped LogManager fails the write even when the channel
        // is ready.
        if (logManager.isLogManagerStopped())
        {
            LOGGER.log(Level.SEVERE, "LogManger is closed. No data will be sent");
            throw new LogManagerException(LogManagerErrorCodes.LOG_MANAGER_CLOSED, "LogManager is stopped, No data will be sent");
        }
        while (it.hasNext())
        {
            SelectionKey key = it.next();
            if (key.isWritable())
            {
                LogSocketChannel logSocketChannel = new LogSocketChannel(key.channel());
                for (ByteBuffer byteBuf : headerAndData)
                {
                    logSocketChannel.write(byteBuf);
                }
            }
            // Every selected key is removed after handling, so the next select reports it again
            // only when it is ready.
            it.remove();
        }
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
        LOGGER.log(Level.INFO, "Closing the socketwriter for {0}", uniqueKey);
        LogManagerSocketReader.removeSocketReader(selector);
        IOUtil.closeChannelAndSelector(selector, uniqueKey);
    }

    @Override
    public void close(Exception e) throws Exception
    {
        // Transient socket errors keep the connection open; any other exception closes the
        // selector and channel.
        if (isSocketLogException(e))
        {
            LOGGER.log(Level.INFO, "Channel not ready. Not closing the socket");
        }
        else
        {
            LOGGER.log(Level.INFO, "Socket Connection Removed");
            close();
        }
    }

    /**
     * Error codes treated as transient: the connection is kept when one of these is raised.
     */
    private static final Set<ErrorCode> SOCKET_LOG_EXCEPTION_ERROR_CODE = new HashSet<ErrorCode>();
    static
    {
        SOCKET_LOG_EXCEPTION_ERROR_CODE.add(LogManagerErrorCodes.CHANNEL_NOT_READY);
        SOCKET_LOG_EXCEPTION_ERROR_CODE.add(LogManagerErrorCodes.QUEUE_SIZE_REACHED_MAX_THRESHOLD);
        SOCKET_LOG_EXCEPTION_ERROR_CODE.add(LogManagerErrorCodes.SOCKET_BUFFERSIZE_NOT_AVAILABLE);
    }

    protected static boolean isSocketLogException(Exception e)
    {
        // Only LogException carries an error code; every other exception type counts as
        // non-transient.
        if (e instanceof LogException)
        {
            return SOCKET_LOG_EXCEPTION_ERROR_CODE.contains(((LogException) e).getErrorCode());
        }
        return false;
    }

    @Override
    public boolean isRetrySupported()
    {
        return getWriterConf().isRetrySupported();
    }

    public Selector getSelector()
    {
        return selector;
    }

    /**
     * Resets the data buffer, puts data size and if required setType
     * 
     * @param buffer
     *        {@link ByteBuffer}
     * @param dataSize
     *        Size of data to be sent
     * @param setType
     *        for sending log type with data
     */
    protected static void resetAndSetLogDataHeaderBuffer(ByteBuffer buffer, int dataSize, String setType)
    {
        // clear and flip leave the position at 0 and the limit at the number of bytes put, ready
        // for a channel write. The buffer needs room for 4 bytes plus the type bytes, or put
        // overflows. Example: size 100 with type "app" leaves 7 bytes.
        buffer.clear();
        buffer.putInt(dataSize);
        if (setType != null)
        {
            buffer.put(setType.getBytes());
        }
        buffer.flip();
    }

    protected void setHeaderAndData(ByteBuffer[] byteBufArr, ByteBuffer headerBuffer, byte[] data)
    {
        byteBufArr[0] = headerBuffer;
        // wrap shares the caller's array without copying it.
        byteBufArr[1] = ByteBuffer.wrap(data);
    }
}
