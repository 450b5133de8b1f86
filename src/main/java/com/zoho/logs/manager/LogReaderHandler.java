/*
 * Base for objects that start and expose a log manager's readers. stopReading() sets the flag that
 * reader loops poll so they can exit.
 */
package com.zoho.logs.manager;

import com.zoho.logs.manager.reader.LogReader;

import java.util.List;

public abstract class LogReaderHandler {
	/**
	 * Volatile, so reader threads polling it see stopReading() promptly.
	 */
	protected volatile boolean stopReading = false;
	protected LogManager logManager;
	
	public LogReaderHandler(LogManager logManager) {
		this.logManager = logManager;
	}
	
	abstract void startReader() throws Exception;
	
	public abstract List<LogReader> getReaders();
	
	public void stopReading() {
		stopReading = true;
	}
	
	public boolean isStopReading() {
		return stopReading;
	}
	
	public LogManager getLogManager() {
		return this.logManager;
	}
}
