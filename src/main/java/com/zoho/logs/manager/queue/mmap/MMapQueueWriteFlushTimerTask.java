/*
 * Runs as a timer job that asks QueueManager to check queues and flush them, timing each run and
 * logging the duration only when it took at least one millisecond; getInstance shares one lazily
 * created instance.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueWriteFlushTimerTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(MMapQueueWriteFlushTimerTask.class.getName());
    private static MMapQueueWriteFlushTimerTask monitorInstance = null;
    
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MMapQueueWriteFlushTimerTask getInstance ()
    {
    	if (monitorInstance == null) {
    		monitorInstance = new MMapQueueWriteFlushTimerTask();
    	}
    	return monitorInstance;
    }

    public void run() {
        try {
            LOGGER.log(Level.FINE, "MMapQueueWriteFlushTimerTask Started");
            long start = DateUtil.getCurrentTimeMillis();
            QueueManager.checkAndFlush();
            long diff = DateUtil.getCurrentTimeMillis() - start;
            if (diff > 0) {
                LOGGER.log(Level.INFO, "MMapQueueWriteFlushTimerTask Completed in {0}.", diff);
            }
          
        } catch (Exception e) {
            // Catching here keeps an exception from escaping run, which would cancel the Timer
            // that schedules this task.
            LOGGER.log(Level.INFO, "Exception while MMapQueueWriteFlushTimerTask  ", e);
        }
    }

}
