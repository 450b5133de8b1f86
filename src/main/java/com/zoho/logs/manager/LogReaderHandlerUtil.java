/*
 * Prepares a reader by attaching its configured formatter and opening it, and, if the reader needs
 * a thread, starts a StartReader loop. That loop feeds each record it reads to the log manager
 * until the handler's stop flag is set. Closing logs exceptions rather than throwing them, so
 * shutdown continues.
 */
package com.zoho.logs.manager;

import com.zoho.logs.manager.reader.LogReader;
import com.zoho.logs.manager.writer.LogDataFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogReaderHandlerUtil {
	private static final Logger LOGGER = Logger.getLogger(LogReaderHandlerUtil.class.getName());
	
	static void startReader(LogReaderHandler readerHandler,LogReader logReader) throws Exception {
		if(logReader == null) {
			return;
		}
		LogDataFormatter dataFormatter = LogManagerUtil.getLogDataFormatter(logReader);
		logReader.setDataFormatter(dataFormatter);
		logReader.open();
		StartReader startReader = new StartReader(readerHandler,logReader);
		// A reader that does not need a thread gets no read loop here; the StartReader built above
		// is not run.
		if(logReader.isThreadNeeded()) {
			new Thread(startReader).start();
		}
	}
	
	static void close(LogReader logReader) {
		if(logReader == null) {
			return;
		}
		try {
			LOGGER.log(Level.INFO, "Closing the reader {0} for {1}", new Object[] {logReader.getName(),logReader.getUniqueKey()});
			logReader.close();
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while closing the reader " + logReader.getUniqueKey(), e);
		}
	}
	
	static class StartReader implements Runnable {
		private LogReader logReader;
		private LogReaderHandler readerHandler;
		String uniqueKey = null;
		
		StartReader(LogReaderHandler readerHandler,LogReader logReader) {
			this.logReader = logReader;
			this.readerHandler = readerHandler;
		}
		public void run() {
			uniqueKey = logReader.getUniqueKey();
			LOGGER.log(Level.INFO, "Reader Thread Started for {0}", uniqueKey);
			// Naming the thread after the reader's unique key makes it identifiable in thread
			// dumps and logs.
			Thread.currentThread().setName(uniqueKey);
			try {
				while(true) {
					// The stop flag is checked before every read, so stopping takes effect only
					// after the current read returns.
					if(readerHandler.isStopReading()) {
						close(logReader);
						LOGGER.log(Level.INFO, "Reader Thread, Going to break {0}", uniqueKey);
						break;
					}
					byte[] logData = logReader.read();
					// A null read means no record was returned; the loop goes back to check the
					// stop flag.
					if(logData == null) {
						continue;
					}
					logReader.getLogManager().log(logData);
				}
			}catch(Exception e) {
				// Any exception from reading or logging ends the loop, closes the reader and stops
				// the whole log manager.
				LOGGER.log(Level.SEVERE, "Unable to read due to " + logReader.getUniqueKey(),e);
				try {
					close(logReader);
					logReader.getLogManager().stopLogManager();
				}catch(Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception while closing LogManager Resources for " + uniqueKey ,ex);
				}
				
			}
		}
	}
	
	

}
