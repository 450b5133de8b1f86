/*
 * Connects the log writers to their queues and their failure handling. log() puts data on the
 * registry's queue, and the per-writer helpers flush, rotate, open and close each writer. On a
 * failure, startWriter or the caller hands control to secondaryWriterRetries, which reaches
 * RetryController; the two swap methods then change which writer the registry treats as current.
 * The registry's current-writer index, closed flag and stats are shared state, read and changed by
 * every method here. checkChannelReadiness tests a socket writer's selector before a write and
 * reports problems by throwing error codes that the caller tells apart.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.queue.LogQueue;
import com.zoho.logs.manager.retry.RetryController;
import com.zoho.logs.manager.writer.FileWriter;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.manager.writer.SocketWriter;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogWriterHandlerUtil
{
	private static final Logger LOGGER = Logger.getLogger(LogWriterHandlerUtil.class.getName());

	/*
	 * Starts the Log Writer data processor
	 */
	static void startWriter(LogWriterHandler writerHandler, LogWriterRegistry logWriterRegistry) throws Exception
	{
		// The writer is fetched before the try block so that the catch can close it and still log
		// its key.
		LogWriter logWriter = logWriterRegistry.getLogWriter();
		try
		{
			/*
			 * Writer Handler & registry stored in the writer for retrying purpose
			 */
			LogWriterProcessor writerProcessor = new LogWriterProcessor(writerHandler, logWriterRegistry);
			// The processor is stored on the registry, and its constructor keeps the registry's
			// current writer.
			logWriterRegistry.setLogWriterProcessor(writerProcessor);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while opening new connection for {0} due to {1}",new Object[]{logWriter.getUniqueKey(), e});
			try
			{
				logWriter.close();
			}
			catch (Exception exp)
			{
				LOGGER.log(Level.SEVERE, "Unable to close logwriter in StartWriterThread for {0} due to {1}",new Object[]{logWriter.getUniqueKey(), exp});
			}
			// When the writer has no retry support and no secondary writers are configured, the
			// exception is only logged and startWriter returns normally.
			if (logWriter.isRetrySupported() || logWriterRegistry.isSecondayWritersConfigured())
			{
				secondaryWriterRetries(writerHandler, logWriter, logWriterRegistry);
			}
		}
	}

	/*
	 * Actual Retry initialization
	 */
	public static void secondaryWriterRetries(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry logWriterRegistry) throws Exception
	{
		LOGGER.log(Level.INFO, "secondary retry called for {0} ", logWriter.getUniqueKey()); // No I18N
		// The writer swap and retry happen first. A new retry job is scheduled afterwards only
		// when the failing writer is the primary, so a failing secondary never adds one.
		RetryController.swapAndRetry(writerHandler, logWriter, logWriterRegistry);
		if (logWriter == logWriterRegistry.getPrimaryWriter())
		{
			RetryController.addNewRetryJob(logWriterRegistry);
		}
	}
	
	public static boolean isSecondaryConfiguredAndCheckNumberOfTimesRetryCalled(LogWriter logWriter, LogWriterRegistry logWriterRegistry)
	{
		// True only when retry or secondaries are available and the writer's index is still below
		// its secondary count; e.g. count 2, index 1 gives true, while index 2 gives false.
		return (logWriter.isRetrySupported()||logWriterRegistry.isSecondayWritersConfigured()) && (logWriter.getSecondaryWritersCount()>logWriterRegistry.getCurrentLogWriterIndex(logWriter));
	}
	

	public static void openLogWriter(LogWriter logWriter) throws Exception
	{
		logWriter.open();
	}

	/*
	 * Adds the log data to the writer's queue
	 */
	public static void log(byte[] logData, byte[] uniqueKey, LogWriterRegistry logWriterReg) throws Exception
	{
		// Once the registry is closed, incoming data is dropped, and the message is rate-limited
		// to once a minute under a shared key.
		if (logWriterReg.isClosed())
		{
			LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Not adding the message to queue as LogWriter {0} is closed", new Object[]
			{ logWriterReg.getLogWriter().getUniqueKey() }, "queue_full_print");
			return;
		}
		LogQueue queue = logWriterReg.getQueue();
		// The offer is timed so that the stats can record how long enqueueing took.
		long startTime = DateUtil.getCurrentTimeMillis();
		boolean added = queue.offer(uniqueKey, logData);
		long endTime = DateUtil.getCurrentTimeMillis();

		if (added)
		{
			logWriterReg.getLogWriterStats().incrementReadLogCount(startTime, endTime);
		}
		else
		{
			// A rejected offer is not retried here: the data is lost, logged at most once a minute
			// per writer key, and counted as a queue-full event.
			LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Primary queue size full, unable to push new logs for {0} , Queue Size {1}",new Object[]{logWriterReg.getLogWriter().getUniqueKey(),queue.sizeInt()},logWriterReg.getLogWriter().getUniqueKey()+"_queue_full");
			logWriterReg.getLogWriterStats().incrementQueueFullCount();
		}
	}

	/*
	 * Closes the exception encountered Log Writer
	 */
	static void closeLogWriter(LogWriter logWriter, Exception exp)
	{
		try
		{
			logWriter.close(exp);
		}
		catch (Exception ex)
		{
			// Close failures are only logged, so callers can carry on with retry or shutdown.
			LOGGER.log(Level.SEVERE, "Unable to close logwriter in StartWriterThread for " + logWriter.getUniqueKey(), ex);
		}
	}

	/*
	 * Closes the Log Writer
	 */
	static void closeLogWriter(LogWriter logWriter)
	{
		// A null exception means a plain close with no error cause.
		closeLogWriter(logWriter,null);
	}

	/*
	 * Swaps the log writers before retrying
	 */
	public static boolean swapLogWriters(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry writerReg) throws Exception
	{
		boolean logWriterChangedByRetry = false;
		LogWriter currentWriter = logWriter;
		// Without secondaries nothing is swapped, false is returned and the swap count stays
		// unchanged.
		if(!writerReg.isSecondayWritersConfigured())
		{
			LOGGER.log(Level.INFO, "No Secondary Writers Configured for {0}", logWriter.getUniqueKey());
			return logWriterChangedByRetry;
		}
		long startTime = DateUtil.getCurrentTimeMillis();
		LOGGER.log(Level.INFO, "alternative writer available for {0}, thus swapping logWriters", writerReg.getLogWriter().getUniqueKey()); // NO I18N
		// A true result means the retry thread has already moved to a secondary writer, so this
		// call only logs that.
		logWriterChangedByRetry = writerReg.enableSecondaryWriters(logWriter);
		long endTime = DateUtil.getCurrentTimeMillis();
		LOGGER.log(Level.INFO, "SwapTime: {0}ms ; For:{1} SLW:{2}", new Object[]
		{ (endTime - startTime), currentWriter.getUniqueKey(), writerReg.getLogWriter().getUniqueKey() });
		if (logWriterChangedByRetry) // Skipping the User since its Already Updated by
										// Secondary Log writer update.
		{
			LOGGER.log(Level.INFO, "Writers already got swapped by Retry thread so swapping will be skipped here");
		}
		else if (currentWriter == writerReg.getPrimaryWriter())
		{
			LOGGER.log(Level.INFO, "LogWriter is changed as from primary writer to  {0} and index of secondary-logwriter is {1}", new Object[]
			{ writerReg.getLogWriter().getUniqueKey(),writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter()) });
		}
		else
		{
			LOGGER.log(Level.INFO, "LogWriter is changed as from secondary writer {0} -index{1} to  {2}-index {3}", new Object[]
			{ currentWriter.getUniqueKey(),writerReg.getCurrentLogWriterIndex(currentWriter),writerReg.getLogWriter().getUniqueKey(),writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter()) });
		}
		// The swap count goes up on every call that reaches this point, whether or not this call
		// made the switch.
		writerReg.getLogWriterStats().incrementSwapCount();
		return logWriterChangedByRetry;
	}
	
	/*
	 * Swaps the log writers, previously failed queues
	 */
	public static void swapFailedLogWritersForRetry(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry writerReg) throws Exception
	{
		// The key is taken before the swap so that the timing log can show both the old writer and
		// the new one.
		String currentWriter = writerReg.getLogWriter().getUniqueKey();
		if(!writerReg.isSecondayWritersConfigured())
		{
			LOGGER.log(Level.INFO, "No Secondary Writers Configured for {0}", logWriter.getUniqueKey());
			return;
		}
		// The current writer is closed before the switch unless it is a FileWriter or the same
		// writer that is being swapped in.
		if(!(writerReg.getLogWriter() instanceof FileWriter) && logWriter != writerReg.getLogWriter())
		{
			closeLogWriter(writerReg.getLogWriter());
		}
		long startTime = DateUtil.getCurrentTimeMillis();
		// When the given writer is the primary, the registry goes back to it; otherwise that
		// secondary writer becomes current.
		if (logWriter == writerReg.getPrimaryWriter())
		{
			LOGGER.log(Level.INFO, "primary writer {0},swapping with secondary {1} index of {2}", new Object[]{logWriter.getUniqueKey(),writerReg.getLogWriter().getUniqueKey(),writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter())});
			writerReg.enablePrimaryWriter();
		}
		else
		{
			LOGGER.log(Level.INFO, "secondary writer {0} swapping with {1}",new Object[]{writerReg.getCurrentLogWriterIndex(writerReg.getLogWriter()),writerReg.getCurrentLogWriterIndex(logWriter)});
			writerReg.enableSecondaryWriters(logWriter);
		}
		LOGGER.log(Level.INFO, "LogWriter is changed as {0}", writerReg.getLogWriter().getUniqueKey());
		long endTime = DateUtil.getCurrentTimeMillis();
		LOGGER.log(Level.INFO, "SwapTime: {0}ms ; For:{1} SLW:{2}", new Object[]
		{ (endTime - startTime), currentWriter, writerReg.getLogWriter().getUniqueKey() });
		writerReg.getLogWriterStats().incrementSwapCount();
	}

	/*
	 * Rotate the Log Writer
	 */
	static int rotateIfNeeded(LogWriter writer, LogWriterRegistry writerReg) throws Exception
	{
		// The value 3 is returned when no rotation is attempted, and it is also the rotate result
		// that triggers a fresh header.
		int rotateStatus = 3;
		if (writer.isRotateSupported() && writer.isRotationNeeded())
		{
			rotateStatus = writer.rotate();
			if (rotateStatus == 3)
			{
				writer.writeHeader();
			}
		}
		return rotateStatus;
	}

	/*
	 * Flush the Log Writer
	 */
	static void flushIfNeeded(LogWriter writer, LogWriterRegistry writerReg) throws Exception
	{
		// E.g. interval 1000 ms, last flush 10000, now 10500: the difference of 500 is below 1000,
		// so nothing is flushed.
		long currentTime = DateUtil.getCurrentTimeMillis();
		long lastCheckedTime = writerReg.getLastFlushTime();
		long flushTimeDiff = currentTime - lastCheckedTime;
		if (flushTimeDiff < writer.getWriterConf().getFlushIntervalInMillis())
		{
			return;
		}
		writer.flush();
		// The time is read again after the flush, so the next interval is measured from when the
		// flush finished.
		lastCheckedTime = DateUtil.getCurrentTimeMillis();
		writerReg.setLastFlushTime(lastCheckedTime);
	}

	public static void checkChannelReadiness(LogWriter logWriter) throws Exception
	{
		// Precondition: the writer must be a SocketWriter, or the cast throws ClassCastException.
		SocketWriter writer = (SocketWriter) logWriter;
		Selector selector = writer.getSelector();
		// Locking on the selector stops concurrent select calls and selected-key changes on the
		// same selector.
		synchronized (selector)
		{
			int count = selector.select(500);	// No I18N
			// A timeout with no ready channel throws CHANNEL_NOT_READY, which LogWriterProcessor
			// logs as harmless.
			if (count == 0)
			{
				LOGGER.log(Level.SEVERE, "No channel is ready for write operation"); // No I18N
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY, "Channel is not ready within 500 msec"); // No I18N
			}
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			if (isSocketClosed(it))
			{
				LOGGER.log(Level.SEVERE, "Socket Channel Closed.."); // No I18N
				// Closing the connection for a fresh retry
				SocketConnectionManager.remove(selector, writer.getLogManager().getLogHeaderConf(), writer.getSocketWriterConf().getHost(), writer.getSocketWriterConf().getPort());
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SOCKET_CLOSED, "Socket Closed"); // No I18N
			}
		}
	}

	private static boolean isSocketClosed(Iterator<SelectionKey> it)
	{
		// The default is true, so an empty key set or any exception counts as a closed socket.
		boolean isClosed = true;
		try
		{
			if (!it.hasNext())
			{
				return isClosed;
			}
			SelectionKey key = it.next();
			// The key is removed from the selected set so that a later select can report it again.
			it.remove();
			// A read result of -1 means end of stream. Up to one byte is read into a buffer that
			// is then discarded.
			return ((SocketChannel) key.channel()).read(ByteBuffer.allocate(1)) == -1;
		}
		catch (Exception ex)
		{
			return isClosed;
		}
	}

	/*
	 * Opens the Log Writer and Writes the header content
	 */
	public static void openAndWriteHeader(LogWriter logWriter) throws Exception
	{
		try
		{
			LogWriterHandlerUtil.openLogWriter(logWriter);
			logWriter.writeHeader();
		}
		catch (Exception e)
		{
			// The writer is closed with the cause before the exception is rethrown, so the caller
			// never gets back a half-opened writer.
			logWriter.close(e);
			throw e;
		}
	}
}
