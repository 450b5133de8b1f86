/*
 * TimerTask that, on each run, logs the meta file contents next to the in-memory metadata for
 * every registered queue; exceptions are caught and logged so they do not end the Timer's thread.
 */
package com.zoho.logs.manager.queue.mmap;

import java.io.File;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueMetaDataStatsTimerTask extends TimerTask{

	private static final Logger LOGGER = Logger.getLogger(MMapQueueMetaDataStatsTimerTask.class.getName());

	private static  MMapQueueMetaDataStatsTimerTask monitorInstance = null;
	private static File queueDir = null;

	public static MMapQueueMetaDataStatsTimerTask getInstance() {
		if(monitorInstance == null) {
			monitorInstance = new MMapQueueMetaDataStatsTimerTask();
		}
		return monitorInstance;
	}

	@Override
	public void run() {
		try {
			MMapQueueUtil.printMetaFromMetaFileAndInMemory();
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting stats for meta data check",ex);
		}

	}
}
