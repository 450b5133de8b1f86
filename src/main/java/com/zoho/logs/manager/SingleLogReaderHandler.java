/*
 * Starts exactly one log reader for a LogManager and exposes it as a one-element list. startReader
 * takes the readers configured in the LogManager's properties, or falls back to
 * LogWriterAndReaderFactory. It keeps the first reader, records it in readers and hands it to
 * LogReaderHandlerUtil.startReader. getReaders returns that same list.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.reader.LogReader;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * fetches a single reader's instance ,starts it and returns it's reader object
 *
 */

public class SingleLogReaderHandler extends LogReaderHandler {

    private static final Logger LOGGER = Logger.getLogger(SingleLogReaderHandler.class.getName());

    private List<LogReader> readers = new ArrayList<>(5);

    private LogReader logReader;

    SingleLogReaderHandler(LogManager logManager) {
        super(logManager);
    }

    /**
     * Takes the first reader from the configured (or default) readers list and starts it
     */
    @Override
     void startReader() throws Exception {
        try {
           List<LogReader> logReaderList = this.logManager.getLogManagerProperties().getReadersList();
           // A null configured list means nothing was configured, so the factory supplies the
           // defaults. An empty list instead ends the call with no reader started.
           if (logReaderList == null) {
               logReaderList = LogWriterAndReaderFactory.getReaders(logManager);
           }
           if(logReaderList.isEmpty()){
               return ;
           }
           logReader = logReaderList.get(0);
           if(logReader != null){
               readers.add(logReader);
           }
           LogReaderHandlerUtil.startReader(this, logReader);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while opening the reader", e);
            // On failure the chosen reader, if any, is closed and its unique key goes into the
            // thrown LogManagerException. The key stays null when the failure came before a reader
            // was picked.
            String uniqueKey = null;
            if(null != logReader){
                logReader.close();
                uniqueKey = logReader.getUniqueKey();
            }
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR_OPENING_LOG_READER,
                "Exception while opening the reader " + uniqueKey , e);
        }
    }

    /**
     * Returns list of reader objects
     *
     * @return the list of readers
     */
    @Override
    public List<LogReader> getReaders() {
        return readers;
    }
}
