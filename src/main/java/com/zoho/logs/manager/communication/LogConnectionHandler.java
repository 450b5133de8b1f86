/*
 * Handles the events of each accepted connection and routes its incoming bytes by the processor's
 * data type. newConnection gives each connection its own map, which later holds a "logmanager" and
 * a "registry" created on first data. For TCP, the first framed message is parsed as a header that
 * builds the LogManager, and later messages are logged through it. Syslog over TCP builds a
 * manager without a header, and UDP datagrams go to a thread-local queue. Bad log type, header and
 * auth token errors become an ack on the channel, other log errors are rethrown, and close stops
 * the manager only for TCP.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogTypeException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.communication.buffer.registry.BufferRegistry;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;
import com.zoho.logs.manager.communication.buffer.registry.MessageLenBufferRegistry;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.util.MMThreadlocal;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogConnectionHandler implements ConnectionHandler {
    private static final Logger LOGGER = Logger.getLogger(LogConnectionHandler.class.getName());
    /**
     * Compared with the processor's getDataType(). In read, any value other than TCP or UDP,
     * including the websocket code, takes the syslog path.
     */
    public static final int DATA_TYPE_TCP   = 1;
    public static final int DATA_TYPE_UDP   = 2;
    public static final int DATA_TYPE_SYSLOGTCP  = 3;
    public static final int DATA_TYPE_WEBSOCKET  = 4;

    /**
     * Stored as the header conf source. SOURCE_UDP also makes createLogManager skip attaching the
     * channel and SSL engine.
     */
    public static final String SOURCE_TCP   = "TCP";
    public static final String SOURCE_UDP   = "UDP";
    public static final String SOURCE_SYSLOGTCP  = "SYSLOGTCP";
    public static final String SOURCE_WEBSOCKET  = "WEBSOCKET";

    private LogConnectionProcessor connectionProcessor;

    public static final String SYSLOG_UID_NEW = "1";

    /**
     * Length-prefixed bytes of SYSLOG_UID_NEW; their size counts toward the fixed prefix
     * subtracted in processUDPMessage.
     */
    public static final byte[] SYSLOG_UID_NEW_BYTES_WITH_LENGTH = ByteUtil.stringToBytesWithLength(SYSLOG_UID_NEW);

    /**
     * Byte sizes of the fixed fields in the UDP buffer prefix.
     */
    public static final int SIZE_OF_PORT_INFO    = 4;
    public static final int SIZE_OF_IPADDRESS    = 4;
    public static final int SIZE_OF_MESSAGE_LENGTH    = 4;

    /**
     * A single-element list holding 1, passed to the buffer registry as split lengths for
     * multiplexed connections. One instance is shared by every connection.
     */
    private static final List SPLIT_BYTES_LEN = new ArrayList() {{add(1);}};


    public LogConnectionHandler(LogConnectionProcessor connectionProcessor) {
        this.connectionProcessor = connectionProcessor;
    }

    @Override
    public void newConnection(ConnectionInfo connectionInfo) {
        LOGGER.log(Level.INFO, "New Connection Received {0}", connectionInfo.getDisplayStr());
        Map<String, Object> map = new HashMap<String, Object>();
        connectionInfo.setObj(map);
    }

    /**
     * A NegativeArraySizeException is rethrown without the SEVERE log. Any other exception is
     * logged with the data type and then rethrown to the caller.
     */
    @Override
    public void read(ConnectionInfo connectionInfo, ByteBuffer buffer) throws Exception {
        // Type 1 is TCP, type 2 is UDP, anything else is handled as syslog over TCP
        try {
            if(connectionProcessor.getDataType() == DATA_TYPE_UDP) {
                processUDPMessage(connectionInfo, buffer);
            } else if(connectionProcessor.getDataType() == DATA_TYPE_TCP) {
                processTCPMessage(connectionInfo,buffer);
            } else {
                processSyslogTCPMessage(connectionInfo, buffer);
            }
        } catch (NegativeArraySizeException ex) {
            throw ex;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in connection handler type is " + connectionProcessor.getDataType() + " due to ",e);
            throw e;
        }
    }

    /**
     * The registry is created first and kept for the connection so partial frames carry over
     * between reads. Until a manager exists, getFirstMessage extracts the header. A null result
     * means the header is incomplete, so nothing is logged and the next read tries again. Once
     * built, multiplex and compression settings go into the registry before processLogMessages
     * parses the rest of the same buffer. The manager is stored only after the post-creation step
     * succeeds.
     */
    private void processTCPMessage(ConnectionInfo connectionInfo,ByteBuffer buffer) throws Exception {

        LOGGER.log(Level.FINE,"Processing TCP messages...");

        Map<String, Object> map = (Map<String, Object>)connectionInfo.getObj();
        LogManager logManager = (LogManager)map.get("logmanager");
        BufferRegistry bufferRegistry = (BufferRegistry)map.get("registry");
        if(bufferRegistry == null) {
            bufferRegistry = new MessageLenBufferRegistry();
            map.put("registry", bufferRegistry);
        }
        if(logManager == null) {
            MessageBytesWrapper headerPacket =  bufferRegistry.getFirstMessage(buffer);
            try{
                if(headerPacket != null) {
                    logManager = createLogManager(connectionInfo, headerPacket, connectionProcessor, SOURCE_TCP);
                    LOGGER.log(Level.INFO," The LogManager inited is {0}, {1}, {2}.", new Object[]{logManager.getLogManagerProperties(),logManager.getLogManagerConf(),logManager.getLogHeaderConf()});
                    if(logManager.getLogHeaderConf().isMultiplexed()) {
                        LOGGER.log(Level.INFO,"LogManager {0} IsMultiplexed {1},So splitting bytes in BufferRegistry itself",new Object[]{logManager.getLogHeaderConf().getUniqueKey(),logManager.getLogHeaderConf().isMultiplexed()});
                        bufferRegistry.setMultiplexConfig(SPLIT_BYTES_LEN, logManager.getLogHeaderConf().getMultiplexVersion());
                    }
                    bufferRegistry.setCompressedData(logManager.getLogHeaderConf().isCompressed());
                    connectionProcessor.postLogManagerCreationOperation(logManager);
                    map.put("logmanager", logManager);
                    processLogMessages(connectionInfo, bufferRegistry, buffer, logManager,false);
                }
            } catch(LogException le) {
                // headerPacket is non-null here, because the try body does work only when it is.
                handleLogException(connectionInfo, headerPacket.getMessage(), le);
            }
        } else {
            processLogMessages(connectionInfo, bufferRegistry, buffer, logManager,false);
        }
    }

    private void processUDPMessage(ConnectionInfo connectionInfo,ByteBuffer data) throws Exception {
        // The buffer starts with the UID, length, IPv4 and port prefix; datagrams of zero or one
        // byte after it are dropped.
        int dataLength = data.remaining() - SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length - SIZE_OF_MESSAGE_LENGTH - SIZE_OF_IPADDRESS - SIZE_OF_PORT_INFO;
        if(dataLength <= 1) {
            return;
        }
        try {
            // The whole buffer, prefix included, is queued. A failed offer is only logged, so the
            // timer below is still restarted.
            MMThreadlocal.getUDPQueue().offer(data);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while oferring to queue, datagram dropped", e);
        }
        // Stopping and then starting the thread-local timer restarts its measurement after each
        // accepted datagram.
        MMThreadlocal.udpProcessTimerStop();
        MMThreadlocal.udpProcessTimerStart();
    }

    /**
     * On first data, the manager is built with no header, so it has no header conf or queue from
     * this path. The registry type is chosen by CommunicationUtil from that first buffer, and both
     * are kept for the connection's lifetime.
     */
    private void processSyslogTCPMessage(ConnectionInfo connectionInfo,ByteBuffer data) throws Exception {

        LOGGER.log(Level.FINER,"Processing SysLogTCP messages...");

        Map<String, Object> map = (Map<String, Object>)connectionInfo.getObj();
        LogManager logManager = (LogManager)map.get("logmanager");
        if(logManager == null) {
            logManager = createLogManager(connectionInfo, null, connectionProcessor, SOURCE_SYSLOGTCP);
            map.put("logmanager", logManager);
            map.put("registry", CommunicationUtil.getBufferRegistry(data));
        }
        BufferRegistry bufferRegistry = (BufferRegistry)map.get("registry");

        try{
            processLogMessages(connectionInfo, bufferRegistry, data, logManager,true);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in handler due to ", e);
            throw e;
        }

    }

    /**
     * Throws before parsing if the manager is marked closed. An empty list means no complete
     * message yet, so it returns. Each message records metrics by byte length before logging. A
     * multiplexed version 1 message passes its wrapper, while other versions pass the first byte
     * of the first split array as a Byte key. A LogException on one message goes to
     * handleLogException, so later messages still run unless that call rethrows.
     */
    private void processLogMessages(ConnectionInfo connectionInfo, BufferRegistry bufferRegistry, ByteBuffer data, LogManager logManager,boolean isSyslog) throws Exception {
            if(logManager.isConnectionClosed()) {
                throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOGMANANGER_CONNECTIONCLOSED, "Can't log as logmanager connection closed property set to true for "+logManager.getLogHeaderConf().getUniqueKey());
            }

            List<MessageBytesWrapper> messageList =  bufferRegistry.getLogMessages(data);
            if(messageList.isEmpty()) {
                return;
            }
            for(MessageBytesWrapper messageBytes : messageList) {
                try{
                    connectionProcessor.markMessageMetrics(logManager.getLogHeaderConf(), messageBytes.getMessage().length);
                    if(logManager.getLogHeaderConf().isMultiplexed()){
                        if(logManager.getLogHeaderConf().getMultiplexVersion() == 1){
                            logManager.log(null,messageBytes.getMessage(),messageBytes);
                        }else{
                            logManager.log(Byte.valueOf(messageBytes.getByteArrList().get(0)[0]),messageBytes.getMessage(),null);
                        }
                    }else{
                        logManager.log(messageBytes.getMessage());
                    }
                } catch(LogException le) {
                    handleLogException(connectionInfo, messageBytes.getMessage(), le);
                }
            }
    }

    /**
     * Maps three kinds of error code to response codes, and both log type errors share the invalid
     * log type response. The ack carries the message decoded with the platform default charset.
     * Any other code is rethrown, which ends the caller's loop.
     */
    private static void handleLogException(ConnectionInfo connectionInfo, byte[] message, LogException le) throws Exception {
        LOGGER.log(Level.SEVERE, "LogException in connection handler ", le);
        if(le.getErrorCode().equals(LogTypeException.LogTypeErrorCodes.INVALID_LOG_TYPE) || le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.LOGTYPE_NOT_CONFIGURED)) {
            CommunicationUtil.sendAck(connectionInfo.getLogChannel(), LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_LOGTYPE.getErrorCode(), "Invalid logType", new String(message), connectionInfo.getSSLEngine());
        } else if(le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED)) {
            CommunicationUtil.sendAck(connectionInfo.getLogChannel(), LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_HEADER.getErrorCode(), "Invalid header", new String(message), connectionInfo.getSSLEngine());
        } else if(le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_AUTHTOKEN_IN_HEADER)) {
            CommunicationUtil.sendAck(connectionInfo.getLogChannel(), LogManagerException.LogManagerErrorCodes.RESPONSE_INVALID_AUTHTOKEN.getErrorCode(), "Invalid Authtoken", new String(message), connectionInfo.getSSLEngine());
        } else{
            throw le;
        }
    }

    /**
     * With header bytes, the header is parsed together with the remote IP, tagged with the source
     * and given an mmap queue; without them, the header conf stays null. Non-UDP sources also get
     * the channel and SSL engine, and the processor then returns the manager for these settings.
     */
    private static LogManager createLogManager(ConnectionInfo connectionInfo, MessageBytesWrapper messageBytes, LogConnectionProcessor connectionHandler, String source) throws Exception {

        LogHeaderConf logHeaderConf = null;
        LogManagerProperties logManagerProperties = new LogManagerProperties();
        if(messageBytes != null) {
            InetSocketAddress remoteAddress = connectionInfo.getLogChannel().getRemoteAddress();
            String remoteIP = remoteAddress.getAddress().getHostAddress();
            logHeaderConf = LogManagerUtil.getLogHeaderConf(messageBytes.getMessage(), remoteIP);
            logHeaderConf.setSource(source);
            logManagerProperties.setQueue(QueueFactory.getMMapQueue(logHeaderConf));
        }
        if(!source.equals(LogConnectionHandler.SOURCE_UDP)) {
            logManagerProperties.setLogChannel(connectionInfo.getLogChannel());
            logManagerProperties.setSslEngine(connectionInfo.getSSLEngine());
        }
        LOGGER.log(Level.INFO, "The LogManagerProperties inited from channel is {0} LogHeaderConf {1}", new Object[]{logManagerProperties,logHeaderConf});
        LogManager logManager = connectionHandler.getLogManager(logHeaderConf, logManagerProperties);

        return(logManager);
    }

    @Override
    public void close(ConnectionInfo connectionInfo) {
        LOGGER.log(Level.INFO, "Connection Closed {0}", connectionInfo.getDisplayStr());
        try {
            if( connectionProcessor.getDataType() != DATA_TYPE_TCP)  {
                return;
            }
            Map<String, Object> map = (Map<String, Object>) connectionInfo.getObj();
            LogManager logManager = (map != null)?(LogManager) map.get("logmanager"):null;
            if(logManager != null) {
                LOGGER.log(Level.INFO, "stopLogManagerAsync() called from {0}",logManager.getLogHeaderConf().getUniqueKey());
                logManager.stopLogManagerAsync();
            } else {
                LOGGER.log(Level.INFO, "No Log Manager created but channel to LogServer is closed for {0}", connectionInfo.getDisplayStr());
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while closing LogManager Resources", ex);
        }
    }

    @Override
    public void exceptionCaught(ConnectionInfo connectionInfo, Throwable cause) {

        Map<String, Object> map = (Map<String, Object>)connectionInfo.getObj();
        LogManager logManager = (LogManager)map.get("logmanager");
        if(logManager == null){
            String errMsg = "No Log Manager created but exception received for "+connectionInfo.getDisplayStr();
            LOGGER.log(Level.SEVERE, errMsg, cause);
        } else {
            String errMsg = "Exception received for logmanager "+logManager.getLogHeaderConf().getUniqueKey();
            LOGGER.log(Level.SEVERE, errMsg, cause);
        }
    }

    @Override
    public LogConnectionProcessor getProcessor() {
        return connectionProcessor;
    }
}
