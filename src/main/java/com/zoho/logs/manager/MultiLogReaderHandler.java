/*
 * Starts every reader that LogWriterAndReaderFactory returns for this log manager and keeps the
 * non-null ones for getReaders. The first reader that fails to start is closed and aborts the loop
 * with a LogManagerException.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.reader.LogReader;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiLogReaderHandler extends LogReaderHandler {
	private static final Logger LOGGER = Logger.getLogger(MultiLogReaderHandler.class.getName());	
	/**
	 * A reader is added before it is started, so one whose start failed is still in this list.
	 */
	private List<LogReader> readers = new ArrayList<LogReader>(5);
	private List<LogReader> logReaders;
	MultiLogReaderHandler(LogManager logManager) {
		super(logManager);
	}
	@Override
	void startReader() throws Exception{
		try {
			logReaders = LogWriterAndReaderFactory.getReaders(this.logManager);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting reader list from LogManager for " + this.logManager.getLogHeaderConf().getUniqueKey() + " due to ", e);
			throw e;
		}
		

		// If getReaders threw, the exception has been rethrown above and this loop is
		// not reached.
		for(LogReader logReader  : logReaders) {
    		try {
    			if(logReader != null) {
    				readers.add(logReader);
    			}
    			// Also called for null entries, which were not added to readers.
    			LogReaderHandlerUtil.startReader(this, logReader);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while opening the reader", e);
				String uniqueKey = null;
    			// Readers started earlier in the loop stay running and stay listed.
    			if(logReader != null) {
    				logReader.close();
    				uniqueKey=logReader.getUniqueKey();
    			}
    			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR_OPENING_LOG_READER, "Exception while opening the reader "+uniqueKey, e);
			}
		}
	}
	
	@Override
	public List<LogReader> getReaders() {
		return readers;
	}
}
