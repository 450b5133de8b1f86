/*
 * Sends log entries for one log type over a socket connection obtained from
 * SocketConnectionManager. Each entry is framed with a 4-byte length word followed by the log
 * type's bytes. open fetches the selector for the configured host and port and clears
 * isHeaderWritten. writeHeader then sends a JSON multiplex header and the log's own header, and
 * write sends the entries that follow. The length word carries the log type length in its upper
 * bits, plus flag bits that mark a header or a close frame. close sends a CLOSE frame, which also
 * closes the connection through SocketConnectionManager, but only when a header was written.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.SocketConnectionManager;
import com.zoho.logs.manager.communication.LogSocketChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiplexedSocketWriter extends SocketWriter
{
    private static final Logger LOGGER = Logger.getLogger(MultiplexedSocketWriter.class.getName());
    /**
     * Framing buffer for the multiplex header: it holds only the 4-byte length, with no log type
     * bytes.
     */
    private ByteBuffer multiplexHeaderBuffer = ByteBuffer.allocate(4);
    private ByteBuffer closeHeaderBuffer;
    /**
     * Buffer pair used only by the close frame, so sending CLOSE does not overwrite the pair in
     * headerAndData.
     */
    private ByteBuffer[] headerAndCloseData = new ByteBuffer[2];
    private int         logTypeLength;
    private String      logType;

    public MultiplexedSocketWriter(LogManager logManager, WriterConf writerConf)
    {
        super(logManager, writerConf);
        logType = logManager.getLogHeaderConf().getLogType();
        logTypeLength = logType.length();
        // Both frame headers need room for the 4-byte length word plus the log type bytes that
        // resetAndSetLogDataHeaderBuffer puts after it.
        headerBuffer = ByteBuffer.allocate(4 + logTypeLength);
        closeHeaderBuffer = ByteBuffer.allocate(4 + logTypeLength);
    }

    @Override
    public void open() throws Exception
    {
        initializeHostAndPort();

        if ( isHostPortModified() )
        {
            updateHostAndPort();
        }
        LOGGER.log(Level.INFO, "Host is {0}, Port is {1}", new Object[]
        { host, port });

        // A null selector means no connection could be obtained, and the open fails.
        selector = SocketConnectionManager.getSocketConnection(logManager, host, port);

        if ( selector == null )
        {
            throw new LogManagerException(LogManagerErrorCodes.ERROR_OPENING_LOG_WRITER, "CANNOT_OBTAIN_CONNECTION"); // No I18N
        }

        // Cleared so that the next entry written is flagged as a header.
        isHeaderWritten = false;

        LogManagerUtil.setDomainSuffix(getSocketWriterConf().getDomainSuffix());
    }

    @Override
    public void writeHeader(byte[] entry) throws Exception
    {
        writeMultiplexHeader(entry);
        LOGGER.log(Level.INFO, "Log Header is {0}", new LoggerUtil.StringByteArrayWrapper(entry));
        write(entry);
    }

    private void writeMultiplexHeader(byte[] entry) throws Exception
    {
        // The entry bytes are parsed as JSON into a LogHeaderConf, whose fields fill the multiplex
        // header.
        byte[] multiHeader = getMultiHeader(new LogHeaderConf(new JSONObject(entry)));
        LOGGER.log(Level.INFO, "MultiplexLog Header is {0} for {1}", new Object[]
        { new LoggerUtil.StringByteArrayWrapper(multiHeader), logManager.getLogHeaderConf().getUniqueKey() });
        // Unlike the data frames, this frame has no log type bytes and no flag bits: its length
        // word is the JSON byte count alone.
        resetAndSetLogDataHeaderBuffer(multiplexHeaderBuffer, multiHeader.length, null);
        setHeaderAndData(headerAndData, multiplexHeaderBuffer, multiHeader);
        write(false);
    }

    /**
     * {@inheritDoc}
     * 0x80000000 is for identifying it is header and for normal data 0x00000000.
     * 0x40000000 is for identifying it is close header.
     */
    @Override
    public int write(byte[] data) throws Exception
    {
        int encodeLength = data.length;
        // Example: 100 bytes of data with log type "app" gives 100 | (3 << 23) = 25165924. On a
        // header the top bit is also set, which makes the int negative.
        encodeLength |= (logTypeLength << 23);
        // Empty data sends nothing but still reports success.
        if (data.length == 0)
        {
            return getWriteSuccessStatus();
        }

        if (!isHeaderWritten)
        {
            encodeLength |= 0x80000000;
            LOGGER.log(Level.INFO, "Log Header is {0}", new LoggerUtil.StringByteArrayWrapper(data));
        }

        resetAndSetLogDataHeaderBuffer(headerBuffer, encodeLength, logType);
        setHeaderAndData(headerAndData, headerBuffer, data);
        write(false);
        return getWriteSuccessStatus();
    }

    private void write(boolean isClose) throws Exception
    {

        // Holding the selector lock keeps the select, the writes of both buffers and any close
        // together, against other threads that lock the same selector.
        synchronized (selector)
        {
            // Waits at most 500 ms for a writable channel. If no key is ready, the write fails
            // with CHANNEL_NOT_READY.
            int count = selector.select(500L);

            int written = 0;
            Set<SelectionKey> keys = selector.selectedKeys();
            Iterator<SelectionKey> it = keys.iterator();

            if (count == 0 && !it.hasNext())
            {
                LOGGER.log(Level.SEVERE, "No channel is ready for write operation");
                throw new LogManagerException(LogManagerErrorCodes.CHANNEL_NOT_READY, "Channel is not ready within 500 msec");
            }

            // A close frame still goes out after the LogManager stops; data frames are refused.
            if (logManager.isLogManagerStopped() && !isClose)
            {
                LOGGER.log(Level.SEVERE, "LogManger is closed. No data will be sent");
                throw new LogManagerException(LogManagerErrorCodes.LOG_MANAGER_CLOSED, "LogManager is stopped, No data will be sent");
            }
            while (it.hasNext())
            {
                SelectionKey key = it.next();
                if (key.isWritable())
                {
                    // Each writable key gets the header buffer and then the data buffer, in that
                    // order, so the receiver reads the length word before the payload.
                    ByteBuffer[] byteBufArr = isClose ? headerAndCloseData : headerAndData;
                    LogSocketChannel logSocketChannel = new LogSocketChannel(key.channel());
                    for (ByteBuffer byteBuf : byteBufArr)
                    {
                        written = logSocketChannel.write(byteBuf);
                    }
                }
                // The key is removed from the selected set whether or not it was writable, so the
                // next select reports it afresh.
                it.remove();
            }
            // The connection is handed to SocketConnectionManager.close only after the CLOSE frame
            // has been written.
            if (isClose)
            {
                LOGGER.log(Level.FINER, "Closing the socket channel for LogManager:{0}", getLogManager().getLogHeaderConf().getUniqueKey());
                SocketConnectionManager.close(selector, getLogManager().getLogHeaderConf(), host, port);
            } 
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // If log header was written then send close
        if (isHeaderWritten)
        {
           sendClose();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close(Exception e) throws Exception
    {
        // I/O failures and a closed selector drop the connection from SocketConnectionManager
        // without sending CLOSE. The three transient socket error codes keep the connection. Any
        // other exception sends CLOSE through close().
        if (e instanceof IOException || e instanceof ClosedSelectorException )
        {
            LOGGER.log(Level.INFO, "Socket Connection Removed:{0}", selector);
            SocketConnectionManager.remove(selector, getLogManager().getLogHeaderConf(), host, port);
        }
        else
        {
            if ( isSocketLogException(e) )
            {
                LOGGER.log(Level.INFO, "Channel not ready. Not closing the socket");
            }
            else
            {
                LOGGER.log(Level.INFO, "Socket Connection Not Removed");
                close();
            }
        }
    }

    /**
     * Sends close signal
     */
    private void sendClose()
    {
        byte[] data = "CLOSE".getBytes();
        int encryptedLength = data.length;
        encryptedLength |= (logTypeLength << 23);
        // Example: "CLOSE" is 5 bytes. With log type "app", the word is 5 | (3 << 23) | 0x40000000
        // = 1098907653.
        encryptedLength |= 0x40000000;
        resetAndSetLogDataHeaderBuffer(closeHeaderBuffer, encryptedLength, logType);
        setHeaderAndData(headerAndCloseData, closeHeaderBuffer, data);
        LOGGER.log(Level.FINER, "LogMessage length is {0} Type :{1}", new Object[]
        { data.length, logType });
        // A failed close frame is only logged, so close() never throws.
        try
        {
            write(true);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Unable to send close signal due to {0} ", e.toString());
        }
    }

    /**
     * Gets Multiplex header's JSON bytes
     * 
     * @param header
     *        {@link LogHeaderConf} of the log
     * @return bytes of the multiplex header {@link JSONObject}
     */
    private static byte[] getMultiHeader(LogHeaderConf header)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("servicename", header.getServiceName());
        jsonObject.put("account", header.getAccount());
        jsonObject.put("logtype", "multiplex");
        jsonObject.put("header", "DUMMY");
        jsonObject.put("appip", header.getAppIpAddress());
        jsonObject.put("mxversion", 1);
        // orgid is added only when it is set. The other keys are always present, and logtype,
        // header and mxversion have fixed values.
        if (header.getOrgId() != null)
        {
            jsonObject.put("orgid", header.getOrgId());
        }
        jsonObject.put("messageformat", header.getLogFormat().getDisplayName());
        return jsonObject.toByteArray();
    }
}
