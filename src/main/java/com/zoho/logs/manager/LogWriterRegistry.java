/*
 * Tracks which writer is currently active for one primary writer and its secondary writers, and
 * holds the state they share: the log queue, a bounded queue of failed payloads, retry flags and
 * counters, and timestamps. The constructor registers itself on the primary and every secondary
 * writer, then either reuses a queue stored on the log manager properties or builds one through
 * QueueFactory. On failure, enableSecondaryWriters moves the current writer to the primary or an
 * earlier secondary whose retry status is false, or else opens the next secondary.
 * enablePrimaryWriter switches back and empties the failed-writer list. Only addDataToQueue is
 * synchronized; the failover fields are plain mutable fields.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.manager.queue.LogQueue;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.stats.LogWriterStats;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogWriterRegistry {
	private static final Logger LOGGER = Logger.getLogger(LogWriterRegistry.class.getName());
	/**
	 * Fixed for the registry's lifetime; logWriter below is the writer currently in use and
	 * changes during failover.
	 */
	private LogWriter primaryWriter;
	private LogWriter logWriter;
	private LogWriterProcessor logWriterProcessor = null;
	private boolean isClosed = false;
	/**
	 * Set only by enablePrimaryWriter; enableSecondaryWriters and closeSecondaryWriters set it
	 * back to false.
	 */
	private boolean primaryWriterReady = false;
	private long lastFlushTime;
	private LogQueue queue = null;
	private int queueSize;
	private int queueType;
	/**
	 * Both thresholds stay 0 unless the constructor builds a new queue through QueueFactory.
	 */
	private int queueMinThreshold = 0;
	private int queueMaxThreshold = 0;
	private ErrorCode errorCode = LogException.LogErrorCodes.DUMMY;
	private boolean isRetrying = false;
	private boolean retryStatus = false;
	private int numRetriesSoFar = 0;
	public int failedLogDataQueueSize = 2000;
	/**
	 * Capacity is taken from failedLogDataQueueSize when the field is initialised, so assigning
	 * the public size field later does not resize this queue.
	 */
	private LinkedBlockingQueue<byte[]> failedLogDataQueue = new LinkedBlockingQueue<byte[]>(failedLogDataQueueSize);
	public int failedLogQueueMinThreshold;
	public int failedLogQueueMaxThreshold;
	/**
	 * Secondaries in the order the primary writer returns them by index; the failover code relies
	 * on that order.
	 */
	private List<LogWriter> secondaryLogWriters = new ArrayList<>();
	/**
	 * Secondaries that have failed, in the order they were added.
	 */
	private List<LogWriter> secondaryFailedLogWriters = new ArrayList<>();
	private long lastMessageSentTime = System.currentTimeMillis();
	private long lastDummyPacketSentTime = System.currentTimeMillis();
	/**
	 * Starts true because no secondary writer is open at construction.
	 */
	private boolean secondaryWriterClosed = true;
	private LogWriterStats logWriterStats;
	
	public LogWriterRegistry(LogWriter logWriter) throws Exception {
		this.primaryWriter = logWriter;
		this.logWriter = primaryWriter;
		// Every secondary also gets this registry, so the primary and all secondaries share one
		// failover state.
		for(int i=0;i<logWriter.getSecondaryWritersCount();i++) {
			logWriter.getSecondLogWriterByIndex(i).setRegistry(this);
			secondaryLogWriters.add(logWriter.getSecondLogWriterByIndex(i));
		}
		// With capacity 2000, the thresholds come out as 500 (25%) and 1000 (50%).
		this.failedLogQueueMinThreshold = failedLogDataQueueSize*25/100;
		this.failedLogQueueMaxThreshold = failedLogDataQueueSize*50/100;
		this.logWriterStats = new LogWriterStats(logWriter.getLogManager());
		this.queueSize = logWriter.getLogManager().getLogManagerConf().getQueueSize();
		this.queueType = logWriter.getLogManager().getLogManagerConf().getQueueType();
		this.primaryWriter.setRegistry(this);
		Boolean queueNeeded = logWriter.getLogManager().getLogManagerProperties().isQueueNeeded();
		// With queue type 2, a queue already stored on the properties is reused. Otherwise the
		// stored queue is cleared and a new one is created, keyed by the writer's unique key.
		if(queueNeeded && queueType == 2 && logWriter.getLogManager().getLogManagerProperties().getQueue() != null) {
			queue = logWriter.getLogManager().getLogManagerProperties().getQueue();
			LOGGER.log(Level.INFO, "Queue Obtained from LogManagerProperties Queue: {0}", queue);
		} else if(queueNeeded) {
			logWriter.getLogManager().getLogManagerProperties().setQueue(null);
			queue = QueueFactory.getLogQueue(queueType, logWriter.getUniqueKey(), queueSize);
			// Integer percentages, e.g. queueSize 1000 gives 250 and 900.
			queueMinThreshold = queueSize*25/100;
			queueMaxThreshold = queueSize*90/100;
		}else {
			LOGGER.log(Level.INFO, "Queue creation disabled by Property.");
		}
		LOGGER.log(Level.INFO, "LogManager {0} LogWriter {1}, Queue Size {2} ",new Object[] {  logWriter.getLogManager().getLogType(),logWriter.getName(),queueSize});
	}

	public int getFailedLogDataQueueSize() {
		return failedLogDataQueue.size();
	}

	public int getFailedLogQueueMinThreshold() {
		return failedLogQueueMinThreshold;
	}

	public int getFailedLogQueueMaxThreshold() {
		return failedLogQueueMaxThreshold;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	public void setFailedLogData(byte[] logData) {
		addDataToQueue(logData);
	}
	
	/**
	 * Null payloads are skipped. LinkedBlockingQueue.add throws IllegalStateException once all
	 * 2000 slots are taken.
	 */
	private synchronized void addDataToQueue(byte[] logData) {
		if(logData != null) {
			failedLogDataQueue.add(logData);
		}
	}
	
	/**
	 * When polling is true the head is removed, otherwise it is only read; both return null on an
	 * empty queue.
	 */
	public byte[] getFailedLogData(boolean polling) {
		if(polling) {
			return failedLogDataQueue.poll();
		}
		return failedLogDataQueue.peek();
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	public long getLastFlushTime() {
		return lastFlushTime;
	}
	public void setLastFlushTime(long lastFlushTime) {
		this.lastFlushTime = lastFlushTime;
	}
	
	public LogQueue getQueue() {
		return queue;
	}
	public LogWriter getLogWriter() {
		return logWriter;
	}
	
	public LogWriter getPrimaryWriter() {
		return primaryWriter;
	}
	
	public boolean isPrimaryWriter(LogWriter writer) {
		// Identity comparison, not equals.
		return writer == primaryWriter;
	}

	public boolean isSecondayWritersConfigured() {
		return !secondaryLogWriters.isEmpty();
	}
	
	public int getCurrentLogWriterIndex(LogWriter logWriter) {
		// Returns -1 for the primary writer or any writer that is not a secondary.
		return secondaryLogWriters.indexOf(logWriter);
	}
	
	public int getSecondaryLogWritersCount() {
		return secondaryLogWriters.size();
	}
	
	public boolean isSecondaryWritersEnabled(){
		// True while failover is active, that is, while the current writer is one of the
		// secondaries.
		if(secondaryLogWriters.contains(logWriter)) {
			LOGGER.log(Level.FINER, "LogWriter is SecondaryWriter for {0}", logWriter.getClass().getName());
			return true;
		}
		return false;
	}

	public boolean enableSecondaryWriters(LogWriter failedLogWriter) throws Exception {
		LogWriter currentLogWriter = failedLogWriter;
		boolean logWriterChangedByRetry = false;
		// First case: if the primary is not retrying, it is taken back as current and true is
		// returned.
		if(!isPrimaryWriterRetrying()) { // If Primary Writer is not retrying, then it is consider as the Success
			logWriter = primaryWriter;
			logWriterChangedByRetry = true; // Using the different writer as the current writer succeeded
			LOGGER.log(Level.INFO, "Primary writer already got success in retry so using the same");
		}else if(!secondaryFailedLogWriters.contains(failedLogWriter)) {
				for(int i=0;i<secondaryLogWriters.indexOf(failedLogWriter);i++) {
					if(!secondaryLogWriters.get(i).getRetryStatus()) {
						logWriter = secondaryLogWriters.get(i);
						logWriterChangedByRetry = true;
						LOGGER.log(Level.INFO, "secondary writer of index {0} already got success in retry so using the same",i);
						break;
					}
				}
				// The next secondary is opened only if the current writer is still the failed one.
				// Example: the primary fails, indexOf gives -1, and -1+1 selects secondary 0,
				// which is opened and gets its header written.
				if(logWriter == currentLogWriter) {
					logWriter = secondaryLogWriters.get(secondaryLogWriters.indexOf(logWriter)+1);
					LogWriterHandlerUtil.openLogWriter(logWriter);
					logWriter.writeHeader();
					LOGGER.log(Level.INFO, "Secondary Writer opened successfully for {0}",failedLogWriter.getClass().getName());
				}
		}else {
			// Third case: the failed writer is already in the failed list. It becomes current
			// again, and it and every entry after it are dropped from that list.
			logWriter = failedLogWriter;
			removeSecondaryFailedWritersBasedOnOrder();
			secondaryFailedLogWriters.remove(logWriter);
			LOGGER.log(Level.INFO, "Secondary Writer opened successfully for retry writer {0}",failedLogWriter.getClass().getName());
		}
		primaryWriterReady = false;
		secondaryWriterClosed = false;
		return logWriterChangedByRetry;
	}
	
	public void resetSecondaryRetryStatus() {
		for(int i=0;i<secondaryLogWriters.size();i++) {
			secondaryLogWriters.get(i).setRetryStatus(false);
		}
	}
	
	public void removeSecondaryFailedWritersBasedOnOrder(){
		if(!secondaryFailedLogWriters.isEmpty()) {
			// If the current writer is not in the list, indexOf gives -1 and start is 0, so the
			// whole list is cleared. Example: list [S0,S1,S2] with S1 current gives start 2, so
			// only S2 is reset and removed.
			int start = secondaryFailedLogWriters.indexOf(logWriter)+1;
			while(start < secondaryFailedLogWriters.size()) {
				secondaryFailedLogWriters.get(start).setRetryStatus(false);
				secondaryFailedLogWriters.remove(start);
			}
			LOGGER.log(Level.INFO, "Stopping failed Writers for retry which are below current logwriter");
		}
	}
	
	public List<LogWriter> getSecondaryFailedLogWriters(){
		// Returns the live list, so changes made by callers change the registry's state.
		return secondaryFailedLogWriters;
	}
	
	public void enablePrimaryWriter() {
		logWriter = primaryWriter;
		primaryWriterReady = true;
		secondaryWriterClosed = true;
		secondaryFailedLogWriters.clear();
	}
	
	public boolean isPrimaryWriterReady() {
		return primaryWriterReady;
	}
	
	public void addSecondaryFailedLogWriters(LogWriter logWriter) {
		secondaryFailedLogWriters.add(logWriter);
	}
	
	public void closeSecondaryWriters() throws Exception {
		if(secondaryLogWriters == null) {
			return;
		}
		secondaryFailedLogWriters.clear();
		// Only the current writer is closed, and only if it is a secondary; the other secondaries
		// are not touched.
		if(secondaryLogWriters.contains(getLogWriter())) {
			getLogWriter().close();
		}
		primaryWriterReady = false;
		secondaryWriterClosed = true;
		LOGGER.log(Level.INFO, "Secondary LogWriter closed successfully");
	}
	
	public boolean isPrimaryWriterRetrying() {
		return primaryWriter.getRetryStatus();
	}

	public void setRetrying(boolean retrying) {
		this.isRetrying = retrying;
		// Starting a retry clears the previous success flag, so isRetrySucceeded reports only the
		// new attempt.
		if(retrying) {
			this.retryStatus = false;
		}
	}
	public void setRetryStatus(boolean value) {
		this.retryStatus = value;
	}
	public boolean isRetrySucceeded() {
		return retryStatus;
	}
	public void incrementNumRetriesSoFar() {
		this.numRetriesSoFar = this.numRetriesSoFar+1;
	}
	public void resetRetryCount() {
		this.numRetriesSoFar = 0;
	}
	public int getNumRetriesSoFar() {
		return numRetriesSoFar;
	}
	public int getQueueSize() {
		if(queue == null) {
			// -1 means no queue exists, for example when queue creation was disabled by property.
			return -1;
		}
		return queue.sizeInt();
	}
	public int getQueueMinThreshold() {
		return queueMinThreshold;
	}
	public int getQueueMaxThreshold() {
		return queueMaxThreshold;
	}
	public LogWriterProcessor getLogWriterProcessor() {
		return logWriterProcessor;
	}
	public void setLogWriterProcessor(LogWriterProcessor logWriterProcessor) {
		this.logWriterProcessor = logWriterProcessor;
	}
	public long getLastMessageSentTime() {
		return lastMessageSentTime;
	}
	public void setLastMessageSentTime(long lastMessageSentTime) {
		this.lastMessageSentTime = lastMessageSentTime;
	}
	
	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed() {
		LOGGER.log(Level.INFO, "Closing the queue. Current Queue Size is {0}", getQueueSize());
		// Only sets the flag and logs the queue size; the queue and writers are left open.
		this.isClosed = true;
	}
	
	public boolean isSecondaryWriterClosed() {
		return secondaryWriterClosed;
	}

	public void setSecondaryWriterClosed(boolean secondaryStatus) {
		this.secondaryWriterClosed = secondaryStatus;
	}
	public LogWriterStats getLogWriterStats() {
		return logWriterStats;
	}
	
	public long getLastDummyPacketSentTime() {
		return lastDummyPacketSentTime;
	}

	public void setLastDummyPacketSentTime(long lastDummyPacketSentTime) {
		this.lastDummyPacketSentTime = lastDummyPacketSentTime;
	}

	public void setQueue(LogQueue queue) {
		// The min and max thresholds are not recomputed for the new queue.
		this.queue = queue;
	}



}
