/*
 * Retries log writers on one shared scheduled pool that init creates once. Both addNewRetryJob and
 * rescheduleRetryJob use executor, which stays null until init runs. swapAndRetry moves a failing
 * writer through the registry's secondary writers. When the last secondary fails, swapping ends. A
 * failing primary resets the secondaries' retry state and is marked for retry. A secondary that is
 * not swapped away is recorded as failed for a later retry.
 */
package com.zoho.logs.manager.retry;

import com.zoho.logs.common.thread.AppScheduledThreadPoolExecutor;
import com.zoho.logs.common.util.thread.ThreadUtil;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterHandlerUtil;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetryController {

	private static final Logger LOGGER = Logger.getLogger(RetryController.class.getName());
	private static final String POOL_NAME="RetryThread";
	public static ScheduledThreadPoolExecutor executor=null;
	
	
	public static void init(int corePool,int maxPool){
		// Later calls are ignored, so the pool sizes from the first call stay in effect.
		if(executor==null){
			executor=new AppScheduledThreadPoolExecutor("Retry", corePool,ThreadUtil.getThreadPoolFactory(POOL_NAME));
			executor.setMaximumPoolSize(maxPool);
		}
	}
	/**
	 * method to handle new retry job
	 */
	public static void addNewRetryJob(LogWriterRegistry logWriterRegistry){
		LOGGER.log(Level.INFO,"Processing new retry job for writer:{0}",logWriterRegistry.getPrimaryWriter().getUniqueKey());
		executor.execute(new RetryThread(logWriterRegistry));
		LOGGER.log(Level.INFO,"Current Retry Queue Size:{0}",executor.getQueue().size());
	}
	
	/**
	 * Reschedules the retry job and returns the next sleep time, raised by 5s while it is below 30s
	 */
	public static long rescheduleRetryJob(RetryThread retryThread,long sleepTime){
		// For example, 25000 schedules the job in 25 s and returns 30000, after which 30000 comes
		// back unchanged; 28000 returns 33000, since only values below 30000 are raised.
		executor.schedule(retryThread, sleepTime,TimeUnit.MILLISECONDS);
		LOGGER.log(Level.INFO,"Current Retry Queue Size:{0}",executor.getQueue().size());
		if(sleepTime<30000){
			sleepTime=sleepTime+5000;
		  }
		return sleepTime;
	}
	
	/**
	 * method to swap primary or secondary
	 */
	public static void swapAndRetry(LogWriterHandler writerHandler,LogWriter logWriter,LogWriterRegistry logWriterRegistry){
		try{
			/* All secondary writers have failed, stop swapping */
			if(isLastSecondaryWriter(logWriter, logWriterRegistry)){
				// With the final secondary failing, it is recorded as failed and the registry
				// marks secondaries closed, with no further swap.
				addSecondaryToRetryThread(logWriterRegistry, logWriter);
				logWriterRegistry.setSecondaryWriterClosed(true);
				LOGGER.log(Level.INFO,"All secondary writers failed for  {0}",logWriter.getUniqueKey());
				return;
			}
			if(logWriterRegistry.getPrimaryWriter()==logWriter){
				// A failing primary restarts the secondary sequence, so its retry state is reset
				// before swapping.
				logWriterRegistry.resetSecondaryRetryStatus();
				LOGGER.log(Level.INFO,"Retry is set true for {0}",logWriter.getUniqueKey());
				logWriterRegistry.getPrimaryWriter().setRetryStatus(true);
			}
			boolean logWriterChangedByRetry=LogWriterHandlerUtil.swapLogWriters(writerHandler,logWriter,logWriterRegistry);
			// A successful swap needs no further bookkeeping here.
			if(logWriterChangedByRetry)
				return;
			
			/* If not swapped add secondary writer to retry thread */
			if(logWriterRegistry.getPrimaryWriter()!=logWriter){
				addSecondaryToRetryThread(logWriterRegistry, logWriter);
			}
			
		}
		catch(Exception ex){
			// If the swap throws, a failing secondary is still recorded for retry, as in the
			// normal path.
			if(logWriterRegistry.getPrimaryWriter()!=logWriter){
				addSecondaryToRetryThread(logWriterRegistry, logWriter);
				LOGGER.log(Level.INFO,"Secondary writer failed to open due to {0}",ex);
			}
			if(isSecondaryConfiguredAndCheckNumberOfTimesRetryCalled(logWriter, logWriterRegistry)){
				// Recurses with the registry's current writer. The recursion ends once that writer
				// is the last secondary or its index reaches its secondary count.
				swapAndRetry(writerHandler, logWriterRegistry.getLogWriter(), logWriterRegistry);
			}	
		}
	}
	public static boolean isSecondaryConfiguredAndCheckNumberOfTimesRetryCalled(LogWriter logWriter,LogWriterRegistry logWriterRegistry){
		// For example, with 2 secondaries and the writer at index 1, 2 > 1 holds and another swap
		// is tried; at index 2 the check fails.
		return (logWriter.isRetrySupported()||logWriterRegistry.isSecondayWritersConfigured())&&(logWriter.getSecondaryWritersCount()>logWriterRegistry.getCurrentLogWriterIndex(logWriter));
	}
	
	/**
	 * returns true for last secondary writer failure case
	 */
	private static boolean isLastSecondaryWriter(LogWriter logWriter,LogWriterRegistry logWriterRegistry){
		// For example, with 3 secondaries this is true only when the writer's index is 2, and it
		// is false whenever no secondaries exist.
		return logWriterRegistry.getSecondaryLogWritersCount()>0 && (logWriterRegistry.getSecondaryLogWritersCount()==logWriterRegistry.getCurrentLogWriterIndex(logWriter)+1);	
	}
	
	/**
	 * adds the failed secondary writer to the registry to retry later
	 */
	private static void addSecondaryToRetryThread(LogWriterRegistry logWriterRegistry,LogWriter logWriter){
		LOGGER.log(Level.INFO,"adding secondary writer to retry list {0}",logWriter.getUniqueKey());
		logWriterRegistry.addSecondaryFailedLogWriters(logWriter);
		// The writer is flagged for retry after it joins the registry's failed list.
		logWriter.setRetryStatus(true);
	}
}
