/*
 * Wraps one log configuration. The constructor loads the conf and the header conf, creates a
 * delegator when the log type is "multiplex" and builds the read formatter. Unless told not to, it
 * then starts the writer handler and after it the reader handler. Bytes come in through log(...).
 * They are either written straight away or passed through the read formatter and the reader
 * formatter and then handed, with the unique key, to the writer handler. Multiplexed logs go to
 * the delegator instead. Once the stop flag is set, queued log calls are rejected, and shutdown
 * closes readers before writers and then the child managers.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.MessageNotifier;
import com.zoho.logs.manager.communication.CommunicationUtil;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;
import com.zoho.logs.manager.reader.LogReader;
import com.zoho.logs.manager.reader.SocketResponseReader;
import com.zoho.logs.manager.stats.LogManagerStats;
import com.zoho.logs.manager.writer.LogDataFormatter;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance per configuration name. It shares its stop flag, its handlers and its header conf
 * between the logging path and the shutdown path.
 */
public class LogManager {
    private static final Logger LOGGER = Logger.getLogger(LogManager.class.getName());
    
    /**
     * Stays null until init() runs, so a manager built with initNeeded false has no writer until
     * init() is called.
     */
    private LogWriterHandler writerHandler = null;
    /**
     * Stays null when the properties say no reader is needed; log and the stop methods check for
     * this null.
     */
    private LogReaderHandler readerHandler = null;
    private LogManagerProperties logManagerProperties;
    private LogManagerConf logManagerConf;
    private LogHeaderConf logHeaderConf;
    private String logConfName;
    /**
     * Set to true only in stopLogManager(); nothing in this class sets it back to false.
     */
    private boolean stopLogManager = false;
    private LogDataFormatter readFormatter = null;
    private MessageNotifier messageNotifier;
    /**
     * Null until the first non-multiplexed call to log(header, data, wrapper), or until
     * setLastLoggedTime is called.
     */
    private Long lastLogTime;
    private boolean isConnectionClosed = false;
    private LogManagerStats lmStats = new LogManagerStats();
    private MultiplexedLogDelegator multiplexedLogDelegator;
    /**
     * Taken once, when the manager is constructed.
     */
    private long createdTime = DateUtil.getCurrentTimeMillis();
    private LogManager parentLogManager = null;
    private SocketResponseReader socketResponseReader = null;
    
    /**
     * The conf is loaded before the header conf. A null headerConf makes the constructor build one
     * from the properties. The read formatter is set up whatever initNeeded is, so handlers are
     * the only part that is delayed.
     */
    private LogManager(String logConfName, LogManagerProperties logManagerProperties, LogHeaderConf headerConf, boolean initNeeded) throws Exception {
        this.logConfName = logConfName;
        this.logManagerProperties = logManagerProperties;
        LOGGER.log(Level.INFO, "Prop @ LM :: {0} for {1}", new Object[]{logManagerProperties, logConfName});
        logManagerConf = LogManagerUtil.getLogManagerConf(logConfName, logManagerProperties);
        LOGGER.log(Level.INFO, "LM CONF:: {0} for {1}", new Object[]{logManagerConf, logConfName});
        if(headerConf == null) {
            logHeaderConf = LogManagerUtil.getLogHeaderConf(this.logManagerProperties);
        } else {
            logHeaderConf = headerConf;
        }
        // getLogType() must not return null, because equalsIgnoreCase is called on it. The match
        // ignores case, so "MULTIPLEX" also creates the delegator.
        if(logHeaderConf.getLogType().equalsIgnoreCase("multiplex")) {
            multiplexedLogDelegator = new MultiplexedLogDelegator(this);
        }
        initLMReadFormater();
        if (initNeeded) {
            init();
        }
    }

    public static LogManager getLogManager(String logConfName, LogManagerProperties logManagerProperties) throws Exception {
        return getLogManager(logConfName, logManagerProperties,true);
        
    }
    
    /**
     * The info line is logged only after construction succeeds; any exception from the constructor
     * or init propagates to the caller.
     */
    public static LogManager getLogManager(String logConfName, LogManagerProperties logManagerProperties, boolean initNeeded) throws Exception {
        LogManager manager = new LogManager(logConfName, logManagerProperties, null, initNeeded);
        LOGGER.log(Level.INFO, "Initializing logmanger with {0} & {1}",new Object[]{logConfName, logManagerProperties});
        return manager;
    }
    
    // Uses the given header conf instead of building one from the properties
    public static LogManager getLogManager(String logConfName, LogManagerProperties logManagerProperties, LogHeaderConf headerConf) throws Exception {
        LogManager manager = new LogManager(logConfName, logManagerProperties, headerConf, true);
        return manager;
    }
    
    /**
     * The writer handler is started before the reader. If the reader fails, stopLogManager() also
     * shuts down the writers that were just started.
     */
    public void init() throws Exception {
        LOGGER.log(Level.INFO, "LogManager Init called for {0}",logHeaderConf.getUniqueKey());
        initLMWriterHandler();
        initLMReaderHandler();
    }
    
    public void initLMReadFormater() throws Exception{
        readFormatter = LogManagerUtil.getReadFormatter(this);
    }
    
    /**
     * On failure it stops any writers already created and rethrows through
     * LogManagerHelper.throwException. Exceptions that are not LogException come out wrapped as
     * LogManagerException.
     */
    private void initLMWriterHandler() throws Exception {
        try {
            writerHandler = LogManagerUtil.getLogWriterHandler(this);
            writerHandler.startWriter();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initing the LogWriters,so closing all writers", e);
            if (writerHandler != null) {
                writerHandler.stopWriting();
            }
            LogManagerHelper.throwException(e);
        }
    }
    
    public void initLMReaderHandler() throws Exception {
        // The reader is optional. When it is skipped, readerHandler stays null and log() leaves
        // out the reader formatting step.
        if (!logManagerProperties.isReaderNeeded()) {
            return;
        }
        try {
            readerHandler = LogManagerUtil.getLogReaderHandler(this);
            readerHandler.startReader();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initing the LogReaders,so closing all readers & writers", e);
            // Stopping here also sets the stop flag, so a manager whose reader failed rejects
            // later queued log calls.
            stopLogManager();
            LogManagerHelper.throwException(e);
        }
    }
    
    public LogManagerConf getLogManagerConf() {
        return logManagerConf;
    }
    public LogManagerProperties getLogManagerProperties() {
        return logManagerProperties;
    }
    public String getLogType() {
        return logHeaderConf.getLogType();
    }
    public LogHeaderConf getLogHeaderConf() {
        return logHeaderConf;
    }
    public void setLogHeaderConf(LogHeaderConf logHeaderConf) {
        this.logHeaderConf = logHeaderConf;
    }
    public LogWriterHandler getLogWriterHandler() {
        return writerHandler;
    }
    
    public LogReaderHandler getLogReaderHandler() {
        return readerHandler;
    }
    
    /**
     * When a queue is needed, the data goes through the full log path with a null header and a
     * null wrapper. Otherwise it goes straight to write(), which has no stop check and no
     * formatting.
     */
    public void log(byte[] logData) throws Exception {
        boolean isQueueNeeded = logHeaderConf.isQueueNeeded();
        if (isQueueNeeded) {
            log(null,logData,null);
        } else {
            write(logData);
        }
    }
    
    public long getCreatedTime() {
        return createdTime;
    }
        
    /**
     * Throws while stopped. Multiplexed logs are passed on whole to the delegator. Other logs are
     * formatted twice, first by the read formatter and then by the reader handler, and then
     * written under the header's unique key.
     */
    public void log(Byte header,byte[] logData, MessageBytesWrapper messageBytes) throws Exception {
        if (stopLogManager) {
        	throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOGMANANGER_STOPPED,"LogManager has been stopped. UK:" + logHeaderConf.getUniqueKey());
        }
        if(logHeaderConf.isMultiplexed()) {
            LOGGER.log(Level.FINE, "Going to log via readerDelegator: {0}",multiplexedLogDelegator);
            multiplexedLogDelegator.log(header, logData,messageBytes);
        } else {
            // The time is recorded and the notifier woken before formatting, so a message the
            // formatter later discards still counts as activity.
            setLastLoggedTime(DateUtil.getCurrentTimeMillis());
            if(messageNotifier != null) {
                messageNotifier.awake();
            }
            LOGGER.log(Level.FINER, "readFormatter:{0} uk:{1}",new Object[]{readFormatter,logHeaderConf.getUniqueKey()});
            // A formatter that returns null or an empty array drops the message; nothing reaches
            // the writer.
            logData = formatData(readFormatter, logData);
            if (logData == null || logData.length == 0) {
                LOGGER.log(Level.INFO, "Message discarded formatter {0}  ", readFormatter);
                return;
            }
            // Without a reader (isReaderNeeded false) there is no reader formatter to apply.
            if (readerHandler != null) {
                // The reader formatting applies to the output of the read formatter, not to the
                // raw input.
                logData = LogManagerUtil.formatData(readerHandler, logData);
            }
            writerHandler.log(logHeaderConf.getUniqueKeyAsBytes(),logData);
        }
    }
    
    /**
     * Returns 0 when init() has not created a writer handler; otherwise it passes null to the
     * handler's write.
     */
    public int write() throws Exception {
        if (writerHandler == null) {
            return 0;
        }
        return write(null);
    }

    /**
     * Requires the writer handler; unlike write(), this overload does not check for null.
     */
    public int write(byte[] logData) throws Exception {
        return writerHandler.write(logData);
    }

    /**
     * Requires init() to have created the writer handler.
     */
    public void rotate() throws Exception {
        writerHandler.rotate();
    }

    /**
     * All formatData overloads end in the three-argument LogDataFormatter version, with header
     * defaulting to false.
     */
    static byte[] formatData(LogWriter writer, byte[] logData) throws Exception {
        return formatData(writer, logData, false);
    }

    public static byte[] formatData(LogWriter writer, byte[] logData, boolean header) throws Exception {
        LogDataFormatter logDataFormatter = writer.getDataFormatter();
        return formatData(logDataFormatter, logData, header);
    }
    
    static Object formatData(LogReader logReader, byte[] logData) throws Exception {
        return formatData(logReader, logData, false);
    }
    
    /**
     * Takes the reader's own formatter; a reader without one gets its data back unchanged.
     */
    private static Object formatData(LogReader logReader, byte[] logData, boolean header) throws Exception {
        LogDataFormatter logDataFormatter = logReader.getDataFormatter();
        return formatData(logDataFormatter, logData, header);
    }
    
    private static byte[] formatData(LogDataFormatter logDataFormatter, byte[] logData) throws Exception {
        return formatData(logDataFormatter, logData, false);
    }
    
    /**
     * A null formatter returns the input as it is. The header flag chooses formatHeader over
     * formatData, and the formatter's result, even null, is returned as it stands.
     */
    private static byte[] formatData(LogDataFormatter logDataFormatter, byte[] logData, boolean header) throws Exception {
        if (logDataFormatter == null) {
            return logData;
        }
        byte[] formattedLogData;
        if(header) {
            formattedLogData = logDataFormatter.formatHeader(logData);
        } else {
            formattedLogData = logDataFormatter.formatData(logData);
        }
        return formattedLogData;
    }
    
    /**
     * Stops the manager only when the number of failed writers has reached the number of writers.
     * For example, with 3 writers of which 2 failed, 2 >= 3 is false and the manager keeps
     * running; with 3 failed it stops. The registry argument is used only for the log line.
     */
    public void stopLogManager(LogWriterRegistry logWriterReg) throws Exception {
        LOGGER.log(Level.INFO, "LogType {0} StopLogManager Called from LogWriter {1} for {2}",new Object[]{logHeaderConf.getLogType(),logWriterReg.getPrimaryWriter().getName(),logHeaderConf.getUniqueKey()});
        int failedWriterSize = writerHandler.getFailedWriterSize();
        int writerSize = writerHandler.getLogWriters().size();
        LOGGER.log(Level.INFO, "Checking whether all writers are having an issue, Available Writers {0} Failed Writer Size {1} for {2} ",new Object[]{writerSize, failedWriterSize, logHeaderConf.getUniqueKey()});
        if (failedWriterSize >= writerSize) {
            stopLogManager();
        }
    }

    /**
     * The flag is set before anything is closed, so queued log calls made during shutdown are
     * rejected. Readers are stopped first, threaded then unthreaded, then the writers, and last
     * the child managers of a multiplexed log.
     */
    public void stopLogManager() throws Exception {
        stopLogManager = true;
        LOGGER.log(Level.INFO, "StopLogManager Called, for {0} ",logHeaderConf.getUniqueKey());
        stopLogManagerReader();
        stopUnthreadedReader();
        stopLogManagerWriter();
        stopUnThreadedWriter();
        if(logHeaderConf.isMultiplexed()) {
            multiplexedLogDelegator.stopChildLogManagers();
        }
    }
    
    /**
     * Stops readers only, including those of the child managers. The stop flag is not set, so log
     * calls are still accepted.
     */
    public void stopLogManagerReaders() throws Exception{
        LOGGER.log(Level.INFO, "StopLogManagerReaders Called, for {0}",logHeaderConf.getUniqueKey());
        stopLogManagerReader();
        stopUnthreadedReader();
        if(logHeaderConf.isMultiplexed()) {
            multiplexedLogDelegator.stopChildLogManagerReaders();
        }
    }
    
    public boolean isLogManagerStopped() {
        return stopLogManager;
    }
    
    public boolean isLogManagerRunning() {
        return !isLogManagerStopped();
    }
    
    /**
     * Closes only readers that do not run their own thread. An exception from one reader is
     * logged, and the loop goes on to close the rest.
     */
    private void stopUnthreadedReader() {
        if (!logManagerProperties.isReaderNeeded()) {
            return;
        }
        if (readerHandler != null) {
            List<LogReader> readersList = readerHandler.getReaders();
            for (LogReader logReader : readersList) {
                try {
                    if (!logReader.isThreadNeeded()) {
                        LOGGER.log(Level.INFO, "Closing the reader {0} for {1}",new Object[]{logReader.getName(), logReader.getUniqueKey()});
                        logReader.close();
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the reader " + logReader.getUniqueKey(), e);
                }
            }
        }
    }
    private void stopLogManagerReader() throws Exception {
        if (readerHandler != null) {
            readerHandler.stopReading();
        }
        LOGGER.log(Level.INFO, "LogManager-Reader now stopped reading for {0}" , logHeaderConf.getUniqueKey());
    }
    
    /**
     * Runs after stopWriting() and closes every writer, whether it is threaded or not. A failure
     * on one writer is logged without stopping the loop.
     */
    private void stopUnThreadedWriter() {
        if (writerHandler == null) {
            return;
        }
        List<LogWriter> writersList = writerHandler.getLogWriters();
        for (LogWriter logWriter : writersList) {
            try {
                LOGGER.log(Level.INFO, "Closing the writer {0} for {1}",new Object[]{logWriter.getName(), logWriter.getUniqueKey()});
                logWriter.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while closing the writer " + logWriter.getUniqueKey(), e);
            }
        }
    }

    private void stopLogManagerWriter() {
        if (writerHandler != null) {
            LOGGER.log(Level.INFO, "LogManager-Writer now stopped writing for {0}" , logHeaderConf.getUniqueKey());
            writerHandler.stopWriting();
        }
    }
    
    public void setLastLoggedTime(long lastlogTime) {
        this.lastLogTime = lastlogTime;
    }
    
    public Long getLastLogTime() {
        return lastLogTime;
    }
    
    public void setMessageNotifier(MessageNotifier messageNotification) {
        this.messageNotifier = messageNotification;
    }
    
    public boolean isConnectionClosed() {
        return isConnectionClosed;
    }
    
    /**
     * Stops the readers and marks the connection closed; the writers keep running and the stop
     * flag stays false.
     */
    public void stopLogManagerAsync() throws Exception {
        stopLogManagerReaders();
        setConnectionClosed(true);
    }
    
    /**
     * For a multiplexed log the closed state is also pushed to the child managers.
     */
    public void setConnectionClosed(boolean isConnectionClosed) throws Exception {
        this.isConnectionClosed = isConnectionClosed;
        if(logHeaderConf.isMultiplexed()) {
            multiplexedLogDelegator.setChildLogManagerConnectionClosed();
        }
    }
    
    /**
     * Later calls such as isReaderNeeded(), isLBQueue() and sendAck() read the new properties;
     * handlers that already exist are not rebuilt.
     */
    public void updateLogManagerProperties(LogManagerProperties logManagerProperties) {
        this.logManagerProperties = logManagerProperties;
    }
    public LogManagerStats getLogManagerStats() {
        return lmStats;
    }

	public LogDataFormatter getReadFormatter() {
		return readFormatter;
	}

	public void setReadFormatter(LogDataFormatter readFormatter) {
		this.readFormatter = readFormatter;
	}

    public String getLogConfName() {
        return logConfName;
    }

    public void setParentLogManager(LogManager parent) {
        this.parentLogManager = parent;
    }
    
    public LogManager getParentLogManager() {
        return parentLogManager;
    }
    
    /**
     * True when the properties carry no queue.
     */
    public boolean isLBQueue() {
        return logManagerProperties.getQueue() == null;
    }

    /**
     * Only usable when the constructor created a delegator, that is when the header's log type is
     * "multiplex".
     */
    public Map<String, LogManager> getChildLogManager() {
        return multiplexedLogDelegator.getChildLogManagers();
    }

    /**
     * Sends the ack over the channel and SSL engine held in the current properties.
     */
    public void sendAck(int status, String message) throws Exception {
        CommunicationUtil.sendAck(logManagerProperties.getLogChannel(), status, message, logManagerProperties.getSslEngine());
    }

    /**
     * Requires setSocketResponseReader to have been called first. Of the socket methods, only
     * read() checks for a missing reader.
     */
    public boolean isResponseAvailable() {
        return this.socketResponseReader.isResponseAvailable();
    }

    public boolean isResponseNotAvailable() {
        return !isResponseAvailable();
    }

    public LogManagerResponse getLogManagerResponse() {
        return socketResponseReader.getLogManagerResponse();
    }

    public SocketResponseReader getSocketResponseReader() {
        return socketResponseReader;
    }

    public void setSocketResponseReader(SocketResponseReader socketResponseReader) {
        this.socketResponseReader = socketResponseReader;
    }

    /**
     * Does nothing when no socket response reader has been set.
     */
    public void read() throws Exception {
        if(socketResponseReader!=null) {
            socketResponseReader.read();
        }
    }

}
