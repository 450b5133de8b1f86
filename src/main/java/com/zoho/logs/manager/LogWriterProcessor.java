/*
 * Runs a single write step for one registry, sending each log item to the registry's current
 * writer. write() first checks for stop or close, then sends any failed data kept from an earlier
 * attempt, polls the queue for one item and, when the writer has been idle for a while, sends a
 * dummy packet instead. processQueueData formats and writes the item, then flushes and rotates. On
 * failure it closes the writer, keeps the data for a resend when the queue allows it, and starts a
 * retry that may swap in another writer. So after any step the writer field is refreshed from the
 * registry. Failures that cannot be retried close the registry and stop the log manager.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.writer.FileWriter;
import com.zoho.logs.manager.writer.LogWriter;

import java.nio.channels.ClosedSelectorException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogWriterProcessor
{
	private static final Logger LOGGER = Logger.getLogger(LogWriterProcessor.class.getName());
	private LogWriterRegistry writerReg;
	private LogWriterHandler writerHandler;
	/**
	 * This is the writer in use for the current step. It is reloaded from the registry because
	 * retries can swap it.
	 */
	private LogWriter logWriter;
	private String uniqueKey;
	/**
	 * Holds the last combined status from getStatus.
	 */
	private int status;

	LogWriterProcessor(LogWriterHandler writerHandler, LogWriterRegistry logRegistry)
	{
		this.writerReg = logRegistry;
		this.logWriter = this.writerReg.getLogWriter();
		this.writerHandler = writerHandler;
	}

	public void write() throws Exception
	{
		// The writer and key are reloaded on every call so that a swap done by the retry thread or
		// a swap method takes effect.
		logWriter = writerReg.getLogWriter();
		uniqueKey = logWriter.getUniqueKey();
		byte[] logData=null;
		try
		{
			// Throwing here, rather than returning, tells the caller to stop scheduling this
			// processor.
			if (isWriterThreadToBeStopped(writerReg) || writerReg.isClosed())
			{
				LOGGER.log(Level.INFO, "LogManager is stopped, so throwing Exception");
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOG_MANAGER_CLOSED, "LogManager is stopped, going to remove from executor");
			}
			// The step is skipped, with write status 0, only while the primary is retrying and the
			// secondary writers are closed.
			if (!isWritable()) // Retry is in progress for Primary Writer, skip primary
								// writes when secondary writer close operation is in progress
			{
				logWriter.getLogManager().getLogManagerProperties().updateWriteStatus(0);
				return;
			}
			// Data left by an earlier failed write is resent before anything new is taken from the
			// queue.
			logData = writerReg.getFailedLogData(true);
			String lmUniqueKey=logWriter.getLogManager().getLogHeaderConf().getUniqueKey();
			if (logData != null && logData.length > 0)
			{
				LOGGER.log(Level.FINE, "Processing Failed data Data:{0}  UK:{1}", new Object[]{logData, uniqueKey});
				processQueueData(logData,lmUniqueKey);
				// A failure while resending can swap writers, so the writer is reloaded. Clearing
				// logData lets the queue be polled in the same step.
				logWriter = writerReg.getLogWriter();
				logData=null;
			}
			LOGGER.log(Level.FINE, "LogData before Polling:{0} UK:{1}", new Object[]{logData, uniqueKey});
			// A null queue leaves logData null, so the step reduces to a dummy-packet check or to
			// flush and rotate.
			if(logData==null && writerReg.getQueue()!=null)
			{
				logData = writerReg.getQueue().poll(lmUniqueKey);
			}
			LOGGER.log(Level.FINE, "Queue: {0} LogData after Polling:{1} UK:{2}", new Object[]{writerReg.getQueue(),logData, uniqueKey});
			// The dummy packet replaces an empty poll so that an idle writer still sends something
			// about every 8 seconds.
			if (isDummyPacketNeededToBeSent(logData))
			{
				writerReg.setLastDummyPacketSentTime(System.currentTimeMillis());
				LOGGER.log(Level.FINER, "Sending dummy packets to writer  {0}..", uniqueKey);
				logData = logWriter.getDummyPacket();
			}
			LOGGER.log(Level.FINE, "LogData before processQueueData:{0} UK:{1}", new Object[]{logData, uniqueKey});
			// The status of this write is reported to the log manager properties, and 0 is
			// reported when nothing was written.
			int msgStatus = processQueueData(logData,lmUniqueKey);
			logWriter.getLogManager().getLogManagerProperties().updateWriteStatus(msgStatus);
			return;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to write due to " + uniqueKey, e);
			// RESET_QUEUE_META is rethrown without closing, so the registry and log manager keep
			// running after a queue-meta reset.
			if(!isResetQueueMetaException(e))
			{
				closeWriterAndLogManager(writerReg, logWriter,e);
			}
			throw e;
		}
	}

	private boolean isResetQueueMetaException(Exception e)
	{
		return e instanceof LogException && ((LogException)e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.RESET_QUEUE_META);
	}

	private boolean isDummyPacketNeededToBeSent(byte[] logData)
	{
		// E.g. last dummy at 0, last message at 5000, now 14000: 14000 and 9000 are both over
		// 8000, so a dummy is sent. A message at 7000 (gap 7000) would block it.
		return logData == null && (System.currentTimeMillis() - writerReg.getLastDummyPacketSentTime() > 8000L && (System.currentTimeMillis() - writerReg.getLastMessageSentTime() > 8000L));
		// sending dummy packet for every 8 sec
	}

	private boolean isWritable()
	{
		// False only when both hold: the primary is retrying and the secondaries are closed.
		return !writerReg.isPrimaryWriterRetrying() || !writerReg.isSecondaryWriterClosed();
	}

	private boolean isWriterThreadToBeStopped(LogWriterRegistry writerReg)
	{
		if (writerHandler.isStopWriting())
		{
			LOGGER.log(Level.INFO, "Writer thread stop called for {0}", logWriter.getUniqueKey());
			// The registry and writer are closed here as a side effect before true is returned.
			closeRegistryAndWriter(logWriter, writerReg,null);
			LOGGER.log(Level.INFO, "Writer Thread, Going to break {0}, QueueSize is {1}", new Object[]
			{ uniqueKey, writerReg.getQueueSize() });
			return true;
		}
		return false;
	}

	private int processQueueData(byte[] logData,String uniqKey) throws Exception
	{
		byte[] unFormattedLogData=logData;
		try
		{
			// Even with no data the writer is flushed and rotated on time, and status 0 is
			// returned.
			if (logData == null)
			{
				LogWriterHandlerUtil.flushIfNeeded(logWriter, writerReg);
				LogWriterHandlerUtil.rotateIfNeeded(logWriter, writerReg);
				return 0;
			}
			// This can throw a threshold error on purpose, so that the catch below starts the
			// retry that turns on the secondaries.
			checkQueueSize();
			return writeDataAndRotate(logData,uniqKey);
		}
		catch (Exception e)
		{
			if (isSocketChannelException(e))
			{
				LOGGER.log(Level.INFO, "(Unharmful) Unable to write log message for {0} due to ClosedSelectorException||ChannelNotReady", logWriter.getUniqueKey());
			}
			else if (isHostPortModifiedException(e))
			{
				LOGGER.log(Level.INFO, "Host Port Modified"); // No I18N
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Unable to write log message for " + logWriter.getUniqueKey() + " due to ", e);
				LOGGER.log(Level.INFO, "Write failed to put logData {0}", new LoggerUtil.StringByteArrayWrapper(LogWriter.getBytes(unFormattedLogData))); 
			}
			// FileWriter failures are logged and the item is dropped with status 0, with no close
			// and no retry.
			if (logWriter instanceof FileWriter)
			{
				LOGGER.log(Level.INFO, "LogWriter is FileWriter, Disabling Retry"); // No I18N
				return 0;
			}
			// The writer is closed before the data is kept and the retry starts, so the retry
			// begins from a closed writer.
			LogWriterHandlerUtil.closeLogWriter(logWriter, e);
			boolean addedToFailedData = handleFailedData(unFormattedLogData);
			handleRetry(e);
			if (!addedToFailedData)
			{
				logWriter.getLogManager().getLogManagerProperties().updateWriteStatus(0);
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.RESET_QUEUE_META, "Reset MMAP Queue Meta");
			}
			return 1;
		}
	}

	private boolean isHostPortModifiedException(Exception e)
	{
		return e instanceof LogException && ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.HOST_PORT_MODIFIED);
	}

	private boolean handleFailedData(byte[] unFormattedLogData)
	{
		// Failed data is kept for a resend only with an LB queue. Otherwise the caller resets the
		// queue meta.
		if(logWriter.getLogManager().isLBQueue())
		{
			writerReg.setFailedLogData(unFormattedLogData);
			return true;
		}
		return false;
	}

	private int writeDataAndRotate(byte[] logData,String uniqKey) throws Exception
	{
		try
		{
			logData = LogManager.formatData(logWriter, logData);
			LOGGER.log(Level.FINE, "LogData after formatting:{0} UK:{1}", new Object[]{logData,uniqueKey});
		}
		catch(Exception formatExcep)
		{
			LOGGER.log(Level.INFO, "Exception while formatting data for " + logWriter.getUniqueKey()+ " due to ", formatExcep);
			LOGGER.log(Level.INFO, "<<Format Error for {0},{1} ", new Object[]{logWriter.getLogManager().getLogType(),new LoggerUtil.StringByteArrayWrapper(logData)});
			// Data that cannot be formatted is logged and skipped with status 0. It is not
			// retried.
			return 0;				
		}
		int writeStatus = writeData(logData,uniqKey);
		int rotateStatus = LogWriterHandlerUtil.rotateIfNeeded(logWriter, writerReg);
		// The rotation runs after every successful write, and its status is merged with the write
		// status.
		return getStatus(writeStatus, rotateStatus);
	}

	private int getStatus(int writeStatus, int rotateStatus)
	{
		// A 2 from either step wins. Otherwise the write status is used, e.g. write 1 and rotate 3
		// give 1.
		if(writeStatus == 2 || rotateStatus == 2)
		{
			status = 2;
		}
		else
		{
			status = writeStatus;
		}		
		return status;
	}

	private boolean isSocketChannelException(Exception e)
	{
		return (e instanceof ClosedSelectorException ||
				e instanceof LogException && (((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY)) || 
				e instanceof LogException && (((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.SOCKET_BUFFERSIZE_NOT_AVAILABLE)));
	}

	private int writeData(byte[] logData,String uniqKey) throws Exception
	{
		// If writeLogData throws FILE_NOT_FOUND, this initial 1 is what gets returned.
		int writeStatus = 1;
		try
		{
			long startTime = DateUtil.getCurrentTimeMillis();
			writeStatus = logWriter.writeLogData(logData,uniqKey);
			long endTime = DateUtil.getCurrentTimeMillis();
			// Only non-empty writes update the stats and the last-message time, which in turn
			// delays the next dummy packet.
			if (logData.length != 0)
			{
				writerReg.getLogWriterStats().incrementWriterLogCount(startTime, endTime);
				writerReg.setLastMessageSentTime(DateUtil.getCurrentTimeMillis());
			}
			else
			{
				LOGGER.log(Level.FINE, "LogData received:{0} UK:{1}", new Object[]{logData,uniqueKey});
			}
			LogWriterHandlerUtil.flushIfNeeded(logWriter, writerReg);
		}
		catch (Exception ex)
		{
			// A missing file is handled in place by reopening the writer and marking the header as
			// unwritten. Every other error goes to the caller.
			if (ex instanceof LogException && ((LogException) ex).getErrorCode().equals(LogException.LogErrorCodes.FILE_NOT_FOUND))
			{
				LOGGER.log(Level.INFO, "Unable to write log message due to FileNotFound for " + logWriter.getUniqueKey(), ex);
				logWriter.close();
				logWriter.open();
				logWriter.setHeaderWritten(false);

			}
			else
			{
				throw ex;
			}
		}
		return writeStatus;
	}

	private void checkQueueSize() throws Exception
	{
		// Both checks apply only while secondaries are configured but not yet in use, so a full
		// queue forces a switch to a secondary writer.
		if(logWriter.getLogManager().isLBQueue() && writerReg.isSecondayWritersConfigured() && !writerReg.isSecondaryWritersEnabled()&&writerReg.getQueueSize() >= writerReg.getQueueMaxThreshold())
		{
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.QUEUE_SIZE_REACHED_MAX_THRESHOLD,
					"Writer thread " + logWriter.getUniqueKey() + ", queue size reached its maximum threshold " + writerReg.getQueueMaxThreshold()
							+ " thus throwing exception to enable secondary writer");
		}
		if (writerReg.isSecondayWritersConfigured() && !writerReg.isSecondaryWritersEnabled()&&writerReg.getFailedLogDataQueueSize() >= writerReg.getFailedLogQueueMaxThreshold())
		{
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.FAILED_QUEUE_REACHED_MAX_THRESHOLD,
					"Writer thread " + logWriter.getUniqueKey() + ",Failed queue size reached its maximum threshold " + writerReg.getFailedLogQueueMaxThreshold()
							+ " thus throwing exception to enable secondary writer");
		}
	}
	private void handleRetry(Exception e) throws Exception
	{
		// Without retry support the failure is final, and the registry and log manager are shut
		// down.
		if(!logWriter.isRetrySupported())
		{
			LOGGER.log(Level.INFO, "LogWriter {0} - has no retry support thus closing writer and logmanager",logWriter.getUniqueKey());
			closeWriterAndLogManager(writerReg, logWriter, e);
			return;
		}
		if (e instanceof LogException)
		{
			// The error code is stored on the registry before the retry starts.
			writerReg.setErrorCode(((LogException) e).getErrorCode());
		}
		LOGGER.log(Level.INFO, "Retry support available for {0}", logWriter.getUniqueKey());
		LOGGER.log(Level.INFO, "Retry Called due to exception while writing for {0}", logWriter.getUniqueKey());
		LogWriterHandlerUtil.secondaryWriterRetries(writerHandler, logWriter, writerReg);

	}

	public static void closeWriterAndLogManager(LogWriterRegistry writerReg, LogWriter logWriter, Exception ex)
	{
		try
		{
			// While the primary is retrying, only the secondary writers are closed and the log
			// manager keeps running.
			if (writerReg.isPrimaryWriterRetrying())
			{
				writerReg.closeSecondaryWriters();
			}
			else
			{
				if(ex == null)
				{
					LOGGER.log(Level.INFO, "Retry time exceeds , thus closing logwriter {0}",logWriter.getUniqueKey());
				}
				closeRegistryAndWriter(logWriter, writerReg,ex);
				logWriter.getLogManager().stopLogManager(writerReg);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while closing LogManager Resources", e);
		}
	}

	private static void closeRegistryAndWriter(LogWriter writer, LogWriterRegistry writerRegistry,Exception ex)
	{
		try
		{
			boolean isException = ex != null;
			LOGGER.log(Level.INFO, "Close Called for Writer {0}-{1} isException {2}",new Object[]{writer.getName(),writer.getUniqueKey(),(isException)});
			// The registry is marked closed before the writer is closed, so log() stops queuing
			// data right away.
			writerRegistry.setClosed();
			if(isException)
			{
				writer.close(ex);
			}
			else
			{
				writer.close();
			}
		}
		catch (Exception ex1)
		{
			LOGGER.log(Level.SEVERE, "Exception while closing the writer " + writer.getUniqueKey(), ex1);
		}
	}
}
