/*
 * Splits the messages of one parent connection into child log managers, one per log type. The log
 * type and control signal in each MessageBytesWrapper decide what happens. A header (2) for an
 * unknown type creates a child through the connection processor, with count 1. A header for a
 * known type adds one to the count. A close (1) subtracts one and stops the child at zero. Any
 * other signal forwards the data to the existing child and records metrics. Both maps are plain
 * HashMaps, and the stop methods go through them without removing entries.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiplexedLogDelegator {

    /**
     * Keyed by log type. Entries are added together with the count map below and removed together
     * with it.
     */
    private Map<String, LogManager> logMap = new HashMap<String, LogManager>();
    private Map<String, AtomicInteger>  logTypeConnectionCount = new HashMap<String, AtomicInteger>();
    private static final Logger LOGGER = Logger.getLogger(MultiplexedLogDelegator.class.getName());
    private LogManager logManager;
    private LogConnectionProcessor handler;
    
    public MultiplexedLogDelegator(LogManager logManager) {
        this.handler = LogManagerUtil.getConnectionProcessor();
        this.logManager = logManager;
    }
    
    public void log(Byte mxheader, byte[] data, MessageBytesWrapper messageBytes) throws Exception { 
        // Payloads of 0 or 1 bytes are only logged at FINER and then ignored.
        if(data.length > 1)
        {
            // && binds before ||, so the message is dropped if the header byte is JSON or the log
            // type string is empty.
            if( mxheader != null  && ByteUtil.isJSONByte(mxheader) || messageBytes != null  && messageBytes.getLogTypeString().equals("")) {  //Json header received, not Supported
                LOGGER.log(Level.INFO, "Multiplex header received. Discarding the message :{0}", new LoggerUtil.StringByteArrayWrapper(data));
                return;
            }
            String logType = messageBytes.getLogTypeString();
            int controlSignal = messageBytes.getControlSignal();
            LOGGER.log(Level.FINER, "LogType Map is {0} ", logMap);
            if(logMap.containsKey(logType))
            {
                if(isHeader(controlSignal))
                {
                    // A repeated header counts as another socket connection sharing the same
                    // child.
                    int connCount = logTypeConnectionCount.get(logType).incrementAndGet();
                    LOGGER.log(Level.WARNING, "Header received for existing logmanager: {0}, SocketConnectionCount:{1}", new Object[] {new LoggerUtil.StringByteArrayWrapper(data), connCount});
                    return;
                }
                LogManager chgLogManager = logMap.get(logType);
                if(isClose(controlSignal)) {

                    // Example: two headers give count 2. The first close leaves 1 and keeps the
                    // child; the second gives 0, so the child is stopped and both map entries are
                    // removed.
                    int connCount = logTypeConnectionCount.get(logType).decrementAndGet();

                    LOGGER.log(Level.INFO, "Close signal received for LM:{0}, Type: {1}, SocketConnectionCount:{2}", new Object[] {logManager.getLogHeaderConf().getUniqueKey(), logType, connCount});
                    if( connCount == 0)
                    {
                        stopLogManager(chgLogManager);
                        logMap.remove(logType);
                        logTypeConnectionCount.remove(logType);
                        LOGGER.log(Level.INFO, "LogManager closed for {0}", chgLogManager.getLogHeaderConf().getUniqueKey());
                    }
                    return;
                }
               
                // Forwarded as is for every signal other than close or header.
                chgLogManager.log(data);
                this.handler.markMessageMetrics(chgLogManager.getLogHeaderConf(),data.length);
            }
            else 
            {
                // For an unknown type only a header creates a child; a close or any other signal
                // is logged and dropped.
                if(isClose(controlSignal))
                {
                    LOGGER.log(Level.WARNING, "Close signal received for LogManager that has already removed :{0} , Type:{1}", new Object[]{logManager.getLogHeaderConf().getUniqueKey(),logType});
                    return;
                }
                if(!isHeader(controlSignal))
                {
                        LOGGER.log(Level.WARNING, "Invalid child header {0} received. Discarding the packet for LM:{1}",new Object[]{new LoggerUtil.StringByteArrayWrapper(data), this.logManager.getLogHeaderConf().getUniqueKey()});
                        return;
                }
				
                LOGGER.log(Level.INFO, "{0} found New Multiplexed Logtype {1}", new Object[]{this.logManager.getLogHeaderConf().getUniqueKey(),logType});

                // The header is parsed from the payload using the parent's app IP address. Its
                // source and log type are then overwritten with the parent's source and the
                // message's type.
                LogHeaderConf header = getLogHeaderConf(data, logType);
                header.setSource(this.logManager.getLogHeaderConf().getSource());
                header.setLogType(logType);
                
                LogManagerProperties logManagerProperties = handler.getProperties(this.logManager.getLogManagerProperties(), header);
                LOGGER.log(Level.INFO, "Prop For LM creation:{0}", logManagerProperties);
                LogManager childLogManager = handler.getLogManager(header,logManagerProperties);//Create Multiple Log Manager 
                LOGGER.log(Level.INFO, "LogManager Created for {0} with header {1}.", new Object[]{childLogManager.getLogHeaderConf().getUniqueKey(),header});
                // The parent link is set only after the child has been created.
                childLogManager.setParentLogManager(this.logManager);
                logMap.put(logType, childLogManager);
                // Count starts at 1 for the connection that sent this header.
                logTypeConnectionCount.put(logType,new AtomicInteger(1));  //Initializing the child Log manager count
            }
        }
        else
        {
            LOGGER.log(Level.FINER, "data received is less than <=1 byte", new LoggerUtil.StringByteArrayWrapper(data));
        }
    }

    private boolean isClose(int controlSignal) {
        return controlSignal == 1;
    }

    private boolean isHeader(int controlSignal) {
        return controlSignal == 2;
    }

    private LogHeaderConf getLogHeaderConf(byte[] data, String logType) throws Exception {
        LOGGER.log(Level.INFO, "Creating new LogHeaderConf for {0}", logType);
        LogHeaderConf headerConf = LogManagerUtil.getLogHeaderConf(data, this.logManager.getLogHeaderConf().getAppIpAddress());
        return headerConf;
    }

    public void setChildLogManagerConnectionClosed() throws Exception {
        // Stops each child asynchronously but leaves both maps unchanged, so the children are
        // still listed.
        for(Map.Entry<String, LogManager> logType : logMap.entrySet()) {
            LogManager lm = logType.getValue();
            lm.stopLogManagerAsync();
            LOGGER.log(Level.INFO, "Child logmanager setting connection closed uk: {0}",lm.getLogHeaderConf().getUniqueKey());
        }
    }
    
    public void stopChildLogManagerReaders() {
        for(Map.Entry<String, LogManager> logType : logMap.entrySet()) {
            LogManager lm = logType.getValue();
            // Each child has its own try block, so one failure is logged and the rest are still
            // stopped.
            try {
                LOGGER.log(Level.INFO, "Going to stop child LM Readers:{0}",lm.getLogHeaderConf().getUniqueKey());
                lm.stopLogManagerReaders();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to stop child logManager Readers ", e);
            }
        }
    }
    
    public void stopChildLogManagers() {
        // As above, a failing child is logged and the loop goes on with the next one.
        for(Map.Entry<String,LogManager> logType : logMap.entrySet()) {
            LogManager ccm = logType.getValue();
            try {
                LOGGER.log(Level.INFO, "Going to stop child logmanager:{0}",ccm.getLogHeaderConf().getUniqueKey());
                stopLogManager(ccm);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to stop child logManager ", e);
            }
        }
    }
    
    private void stopLogManager(LogManager logM) throws Exception {    	
       	
    	LOGGER.log(Level.INFO, "stopLogManagerAsync() called from MultiplexLogDelegator {0}", logM.getLogHeaderConf().getUniqueKey());
    	logM.stopLogManagerAsync();
    	
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, LogManager> getChildLogManagers() {
        return logMap;
    }
}
