/*
 * Runs one writer thread that repeatedly drains the log managers held by a LogManagerWriter.
 * register either builds a new manager for a unique key or refreshes the live one already held.
 * Each pass of run calls writer.preRun, writes the writer's current MMAP-queue manager and then
 * every LB-queue manager, and ends with writer.postRun. Idle passes lead to one-second sleeps on a
 * MessageNotifier that is shared with the managers created here. A failing manager is dropped
 * through writer.handleClose; when isExitNeeded is set, the failure also ends the thread and
 * removes it from the delegator.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.MessageNotifier;
import com.zoho.logs.common.util.thread.LogsUncaughtExceptionHandler;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.stats.WriterExecutorStats;
import com.zoho.logs.manager.util.MMThreadlocal;

import java.io.FileNotFoundException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManagerWriterExecutor extends Thread
{

	private static final Logger LOGGER = Logger.getLogger(LogManagerWriterExecutor.class.getName());
	private String executorName;
	private MessageNotifier messageNotifier;
	private LogManagerWriter                  writer;
	private LogManagerWriterDelegator         writerDelegator;
	private WriterExecutorStats               executorStats;
	/**
	 * When true, a write failure ends run and removes this executor from writerDelegator instead
	 * of moving on to the next pass.
	 */
	private boolean                           isExitNeeded;
	/**
	 * Volatile so that a setExecutorRunning(false) call from another thread is seen by the run
	 * loop, which then exits after its current pass.
	 */
	private volatile boolean                  isExecutorRunning = true;

	public LogManagerWriterExecutor(String executorName, LogManagerWriter writer, boolean isExitNeeded, LogManagerWriterDelegator writerDelegator)
	{
		this.executorName = executorName;
		this.messageNotifier = new MessageNotifier();
		this.executorStats = new WriterExecutorStats();
		this.writer = writer;
		this.isExitNeeded = isExitNeeded;
		this.writerDelegator = writerDelegator;
		this.setUncaughtExceptionHandler(new LogsUncaughtExceptionHandler());

		LOGGER.log(Level.INFO, "Writer Executor inited with {0}", executorName);

	}

	public WriterExecutorStats getWriterExecutorStats()
	{
		return executorStats;
	}

	public String getExecutorName()
	{
		return executorName;
	}

	public Iterator<Map.Entry<String, LogManager>> getLogManagers()
	{
		return writer.getAllLogManagers();
	}


	/**
	 * Keys the manager by the header's log type. When the MMAP queue is in use, the properties are
	 * first pointed at this thread's UDP queue from MMThreadlocal.
	 */
	public LogManager registerStateless(String logConfName, LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties) throws Exception
	{
		if(LogManagerUtil.isMMapQueueNeeded())
		{
			logManagerProperties.setQueue(MMThreadlocal.getUDPQueue());
		}
		return register(logHeaderConf.getLogType(), logHeaderConf, logManagerProperties);
	}

	public LogManager register(String logConfName, LogHeaderConf logHeaderConf, LogManagerProperties logManagerProperties) throws Exception
	{
		LOGGER.log(Level.INFO, "Registering the logmanager for key - {0}", logHeaderConf.getUniqueKey());

		LogManager logManager = writer.getLogManager(logHeaderConf.getUniqueKey());

		LOGGER.log(Level.INFO, "LogManager retrieved from executor:{0}", logManager);

		// A stopped manager is treated like an absent one: a fresh instance replaces it in the
		// writer under the same unique key.
		if (logManager == null || (logManager != null && logManager.isLogManagerStopped()))
		{
			logManager = LogManager.getLogManager(logConfName, logManagerProperties, logHeaderConf);

			writer.registerLogManager(logManager);

			LOGGER.log(Level.INFO, "New logmanager instance created for key - {0}", logHeaderConf.getUniqueKey());

			logManager.setMessageNotifier(messageNotifier);
		}
		else
		{
			LOGGER.log(Level.INFO, "Existing logmanager instance provided for key - {0}", logHeaderConf.getUniqueKey());

			// Read before updateLogManagerProperties replaces the properties. Connection-less
			// managers from LogManagerWriterUtil are created with no reader, so a real
			// registration for their key initialises the reader handler below.
			boolean isReaderNeeded = logManager.getLogManagerProperties().isReaderNeeded();

			// The reused log manager keeps the queue its registry left in the properties.
			logManagerProperties.setQueue(logManager.getLogManagerProperties().getQueue());

			logManager.updateLogManagerProperties(logManagerProperties);

			// Marking the connection open keeps LogManagerWriterUtil's expiration pass, which
			// evicts only closed managers, from removing this reused manager.
			logManager.setConnectionClosed(false);

			logManager.setLogHeaderConf(logHeaderConf);

			if(!isReaderNeeded)
			{
				logManager.initLMReaderHandler();
			}

			logManager.initLMReadFormater();
		}

		return logManager;
	}

	@Override
	public void run()
	{

		// Blocks the thread, polling with no pause, until the executor flag in CommonUtil is set.
		while(!CommonUtil.isExecutorFlag())
		{
			LOGGER.log(Level.FINEST,"Exeuctor Flag is false. Executor Thread Waiting..");
		}

		LOGGER.log(Level.INFO,"Thread: Demaon {0} Priority {1} Name {2}", new Object[] {this.isDaemon(), this.getPriority(), this.getName()});

		int sleepCount = 0;
		int writtenCount;
		// Starting at Long.MAX_VALUE makes the first diff a large negative number. Later diffs are
		// the milliseconds elapsed between the starts of passes.
		long time = Long.MAX_VALUE;
		while (isExecutorRunning == true)
		{
			long prevTime = time;

			time = DateUtil.getCurrentTimeMillis();

			long diff = time - prevTime;

			executorStats.updateLoopExecutionTimeStats(diff);

			try
			{
				writer.preRun();

				// This is the manager chosen by writer.preRun for this pass. It may be null, which
				// processLogManager counts as zero writes.
				writtenCount = processLogManager(writer.getMMAPQueueLogManager());

				writtenCount += processLogManagersLBQ(writer.getLBQueueLogManagerMap());

				if (writtenCount == 0)
				{
					executorStats.incrementSleepCount();

					// Sleep only after 20 consecutive idle iterations
					if (++sleepCount >= 20)
					{
						// sleepCount is reset only here, so passes that write leave it unchanged.
						// For example, 19 idle passes, then a busy one, then one more idle pass
						// still trigger the sleep.
						sleepCount = 0;
						messageNotifier.sleep(1, TimeUnit.SECONDS);
					}
				}
				else
				{
					executorStats.updateWriteTimeStats(time, DateUtil.getCurrentTimeMillis());
				}
			}
			catch (ConcurrentModificationException cme)
			{
				LOGGER.log(Level.INFO,"Encountered ConcurrentModificationException, so starting over the iteration.");
				// continue skips writer.postRun for this pass and goes straight to the next
				// preRun.
				continue;
			}
			catch (FileNotFoundException e) {
				// LogManagerWriterImpl.preRun rethrows FileNotFoundException, so such a pass
				// writes nothing but still reaches postRun.
				LOGGER.log(Level.INFO,"File not found while run so skiping");
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING,"(Unharmful)Exception in WriterExecutor" , e );
				if (isExitNeeded)
				{
					LOGGER.log(Level.INFO,"Exiting from the outer while loop as isExitNeeded has been set to true");
					writerDelegator.removeWriterExecutor(this);
					return;
				}
			}
			writer.postRun();
		}
	}

	/**
	 * Sums the write counts of every LB-queue manager. If processLogManager rethrows, the
	 * remaining entries are not visited in this pass.
	 */
	private int processLogManagersLBQ(Map<String, LogManager> logManagersList) throws Exception
	{
		int writtenStatus = 0;

		for (Map.Entry<String, LogManager> entry : logManagersList.entrySet())
		{
			LogManager logManager = entry.getValue();

			writtenStatus += processLogManager(logManager);

		}

		return writtenStatus;
	}

	/**
	 * Returns the number written by the manager, or 0 when it is null or has failed. A failed
	 * manager is removed from the writer through handleClose before any rethrow.
	 */
	private int processLogManager(LogManager logManager) throws Exception
	{
		if(logManager == null)
		{
			return 0;
		}

		try
		{
			return write(logManager);
		}
		catch(Exception ex)
		{
			if(ex instanceof LogException)
			{
				LOGGER.log(Level.WARNING,"LogException while writing data for {0} so removing from executor.", logManager.getLogHeaderConf().getUniqueKey());
			}
			else
			{
				LOGGER.log(Level.SEVERE,"Exception while writing data due to " , ex );
			}
			writer.handleClose(logManager);

			if (isExitNeeded)
			{
				LOGGER.log(Level.INFO,"Exiting from the inner while loop as isExitNeeded has been set to true");
				throw ex;
			}
		}
		return 0;
	}

	/**
	 * A LogException with RESET_QUEUE_META makes the writer reset its queue metadata and counts as
	 * 0 written, leaving the manager registered. Any other exception goes to processLogManager,
	 * which removes the manager.
	 */
	private int write(LogManager lm) throws Exception
	{
		try
		{
			LOGGER.log(Level.FINER, "Going to write for LM:{0} ", lm.getLogHeaderConf().getUniqueKey());
			return lm.write();
		}
		catch (LogException e)
		{
			if (e.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.RESET_QUEUE_META))
			{
				LOGGER.log(Level.INFO, "Reset MMAP Queue Meta from file and start processing again.");
				writer.resetQueueMeta();
				return 0;
			}
			throw e;
		}
	}

	public void setExecutorRunning(boolean isExecutorRunning)
	{
		this.isExecutorRunning = isExecutorRunning;
	}

	/**
	 * Stops the manager picked for the current pass, if any, and each manager in the LB-queue map.
	 */
	public void stopRegisteredLogManager() throws Exception
	{
		if(	writer.getMMAPQueueLogManager()!=null )
		{
			writer.getMMAPQueueLogManager().stopLogManager();
		}
		Map<String, LogManager> logManagersList = writer.getLBQueueLogManagerMap();

		for (Map.Entry<String, LogManager> entry : logManagersList.entrySet())
		{
			LogManager logManager = entry.getValue();
			logManager.stopLogManager();
		}
	}

	/**
	 * Returns "" when no LB-queue manager is registered; otherwise returns whichever key the map's
	 * iteration yields first.
	 */
	public String getRegisteredLBQueueLMUniqKey()
	{
		Map<String, LogManager> map = writer.getLBQueueLogManagerMap();
		if(map.isEmpty())
		{
			return "";
		}
		return map.keySet().iterator().next();
	}

	public void removeMMAPQueueLogManager(String uniqKey)
	{
		Map<String, LogManager> logManagersMap = writer.getMMAPQueueLogManagerMap();
		LogManager logManager = logManagersMap.remove(uniqKey);

		LOGGER.log(Level.INFO, "Removed MMAPQueueLM from executor:{0} .UK:{1}", new Object[]{logManager, uniqKey});
	}

	public boolean containsLogManager(String uniqKey)
	{
		return writer.getLBQueueLogManagerMap().containsKey(uniqKey) || writer.getMMAPQueueLogManagerMap().containsKey(uniqKey);
	}

}
