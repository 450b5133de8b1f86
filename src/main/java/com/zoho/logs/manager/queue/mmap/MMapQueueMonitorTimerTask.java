/*
 * TimerTask that runs QueueManager.checkAndRunCleaner and then logs queue statistics. The
 * statistics call has its own catch, so its failure is logged without affecting the cleaner step,
 * and the outer catch keeps exceptions from ending the Timer's thread.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueMonitorTimerTask extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(MMapQueueMonitorTimerTask.class.getName());
	
	private static MMapQueueMonitorTimerTask monitorInstance = null;
	
	/**
	 * Returns one shared instance; a TimerTask can be scheduled only once, so scheduling this
	 * instance again throws IllegalStateException.
	 */
	public static MMapQueueMonitorTimerTask getInstance() {
		if(monitorInstance == null) {
			monitorInstance = new MMapQueueMonitorTimerTask();
		}
		return monitorInstance;
	}

	@Override
	public void run() {
		try {
			LOGGER.log(Level.INFO, "MMapQueueMonitorTimerTask Started");

			QueueManager.checkAndRunCleaner();

			LOGGER.log(Level.INFO, "MMapQueueMonitorTimerTask Completed");
			
			try {
				QueueManager.loggingMmapqueueStats();				
			}catch(Exception ex) {
				LOGGER.log(Level.INFO, "Exception while logging data to mmapqueue stats",ex);
			}
			
			
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while monitoring MMapQueue ",ex);
		}
	}

}
