/*
 * Keeps one process-wide registry of disk-backed memory-mapped queues keyed by name, plus a map
 * from port keys to descriptions read from a YAML file. initializeMMapQueue rebuilds the registry
 * from the subdirectories of the queue directory, and getMMapQueue adds entries on demand.
 * checkAndRunCleaner, called repeatedly, drains one idle queue at a time with a writer thread and
 * deletes queues it finds empty, while checkAndFlush flushes every non-empty queue. getstats and
 * loggingMmapqueueStats read each queue's counters into a JSON report or one log record per queue.
 * queueLock guards only creating and removing registry entries, and setQueueDir must run before
 * any method that builds paths from the queue directory.
 */
package com.zoho.logs.manager.queue;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.executor.LogManagerWriterExecutor;
import com.zoho.logs.manager.executor.LogManagerWriterImpl;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.manager.queue.mmap.MMapQueue;
import com.zoho.logs.manager.queue.mmap.MMapQueueConstants;
import com.zoho.logs.manager.queue.mmap.MMapQueueStats;
import com.zoho.logs.manager.queue.mmap.MMapQueueUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueManager {

	private static final Logger LOGGER = Logger.getLogger(QueueManager.class.getName());
	public static final int LINKED_BLOCKING_QUEUE = 1;
	public static final int MEMORY_MAP_QUEUE = 2;

	public static final String MULTIMASTER_PORTS_FILE_LOCATION = "../conf/multimasterPorts.yaml";

	/**
	 * A ConcurrentHashMap lets the stats, flush and cleaner loops iterate without queueLock while
	 * other threads add or remove queues; its iterators are weakly consistent and never throw
	 * ConcurrentModificationException.
	 */
	private static Map<String, AbstractMMapQueue> mmapQueueMap = new ConcurrentHashMap<>();
	//This map contains the port number as key and corresponding description as value
	public static Map<Object, String> multiMasterPortDescriptions = new HashMap<>();

	/**
	 * Matches any string ending in corrupted, such as 7.corrupted.
	 */
	public static final String CORRRUPTED_FILE_PATTERN = "^.*corrupted$";
	/**
	 * Log type under which loggingMmapqueueStats sends each per-queue record through LogAPI.
	 */
	public static final String MMAPQUEUESTATS_LOGTYPE = "mmapqueuestats";

	/**
	 * Cleaner executor and the queue it drains are set and cleared together in checkAndRunCleaner,
	 * so at most one cleaner is tracked at a time; they are read and written without queueLock.
	 */
	private static LogManagerWriterExecutor currentMMapCleaner = null;
	private static AbstractMMapQueue currentMMapQueueCleaned = null;
	/**
	 * Held while an entry is created, replaced or removed, so a lookup-and-create in getMMapQueue
	 * cannot interleave with a removal in checkAndRunCleaner or a rebuild in initializeMMapQueue.
	 */
	private static ReentrantLock queueLock = new ReentrantLock();

	/**
	 * Null until setQueueDir is called; every path in this class is built from it.
	 */
	public static String queueDir = null;

	/**
	 * Get Queue Directory path
	 *
	 * @return Queue Directory path
	 */
	public static String getQueueDir() {
		return queueDir;
	}

	// Set queue path
	public static void setQueueDir(String queueDir) {
		QueueManager.queueDir = queueDir;
	}

	/**
	 * Get MMapQueue, creating it if it does not exist yet
	 *
	 * @param queueName
	 * @return
	 * @throws Exception
	 */
	public static AbstractMMapQueue getMMapQueue(String queueName) throws Exception {

		AbstractMMapQueue mmapQueue = null;
		try {
			// The lookup and the insert happen under one lock, so two threads asking for the same
			// new name get the same instance and only one queue is opened on disk.
			queueLock.lock();
			mmapQueue = mmapQueueMap.get(queueName);
			if (mmapQueue == null) {
				// The page size, 32 MiB, is only logged here; the queue
				// itself is built by createMMapQueue.
				LOGGER.log(Level.INFO, "Creating LogMemoryMapQueue {0} in dir {1} with page size {2}",
						new Object[] {queueName, getQueueDir(), MMapQueueConstants.PAGE_SIZE});
				// If construction throws, nothing is put in the map, the lock is released in
				// finally and the exception reaches the caller.
				mmapQueue = createMMapQueue(queueName);
				mmapQueueMap.put(queueName, mmapQueue);
			}
		} finally {
			queueLock.unlock();
		}
		return mmapQueue;
	}

	/**
	 * Get an existing MMapQueue without creating it
	 *
	 * @param queueName
	 * @return
	 */
	public static AbstractMMapQueue getMMapQueueForStats(String queueName) {

		// Unlike getMMapQueue this takes no lock and creates nothing, so it returns null for a
		// name not yet registered.
		AbstractMMapQueue mmapQueue = mmapQueueMap.get(queueName);
		return mmapQueue;
	}

	/**
	 * Method to call constructor and to create/initialize MMapQueue
	 * @param queueName
	 * @return
	 * @throws Exception
	 */
	private static AbstractMMapQueue createMMapQueue(String queueName) throws Exception {

		String queueDir = getQueueDir();
		// Uses the queue directory current at this moment; a later setQueueDir does not move
		// queues already built.
		AbstractMMapQueue queue = new MMapQueue(queueDir, queueName);
		return queue;
	}

	/**
	 * Create Writer and start the executor thread
	 * @param queue
	 * @param writerImpl
	 * @return
	 */
	private static LogManagerWriterExecutor runCleanerThread(AbstractMMapQueue queue, LogManagerWriterImpl writerImpl) {

		LogManagerWriterExecutor mmapCleaner = new LogManagerWriterExecutor(queue.getName(), writerImpl, false, null);
		// The thread carries the queue name before it is started, so the cleaner for a queue can
		// be picked out among running threads.
		mmapCleaner.setName(queue.getName());
		mmapCleaner.start();
		return mmapCleaner;
	}

	/**
	 * Check whether queues are empty or not.
	 * Non empty queue and start cleaner thread processing it.
	 * Empty queues, deleted it from memory and also from disk.
	 */
	public static void checkAndRunCleaner() {

		Iterator<Map.Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();
		long currentTime = DateUtil.getCurrentTimeMillis();
		AbstractMMapQueue delQueue = null;

		while(it.hasNext()) {
			Map.Entry<String, AbstractMMapQueue> entry = it.next();
			LOGGER.log(Level.INFO, "Logger for queue {0} , is empty {1} , Last Read Time {2}", new Object[] {entry.getValue().getName(), entry.getValue().isEmpty(), DateUtil.humanReadableRelativeTime(entry.getValue().getLastReadTime())});
			// While the queue being drained still holds data, every entry is only logged and
			// skipped, so no second cleaner starts and nothing is deleted on this call.
			if (currentMMapQueueCleaned != null && !currentMMapQueueCleaned.isEmpty()) {
				continue;
			}
			// Reached only after the drained queue is empty: the executor is told to stop, without
			// waiting for it, and the queue is marked for deletion below.
			if (currentMMapCleaner != null) {
				LOGGER.log(Level.INFO, "Cleaner Stopping for {0}", currentMMapQueueCleaned.getName());
				currentMMapCleaner.setExecutorRunning(false);
				delQueue = currentMMapQueueCleaned;
				currentMMapCleaner = null;
				currentMMapQueueCleaned = null;
			}
			// Clamps to 0 when the last read time is ahead of the current time, so a clock step
			// back never makes a queue look idle.
			long readTimeDiff = (currentTime > entry.getValue().getLastReadTime()) ? (currentTime - entry.getValue().getLastReadTime()) : 0;
			// Idle threshold is 600,000 ms, ten minutes. For example, a queue last read 15 minutes
			// ago that still holds data gets a cleaner; one last read 5 minutes ago is left alone.
			if (readTimeDiff > 10 * 60 * 1000) {
				if (!entry.getValue().isEmpty()) {
					LOGGER.log(Level.INFO, "Cleaner Started for {0}", entry.getValue().getName());
					currentMMapCleaner = runCleanerThread(entry.getValue(), new LogManagerWriterImpl(entry.getValue().getName(), false, true));
					currentMMapQueueCleaned = entry.getValue();
				} else {
					delQueue = entry.getValue();
				}
				// Stops at the first idle queue, so each call starts at most one cleaner or
				// deletes at most one queue; which one comes first follows the map's unspecified
				// iteration order.
				break;
			}
		}
		// Removal happens after the iteration ends, under queueLock so that no queue of the same
		// name is created while this one is removed. The queue is dropped from the map
		// first and then deleted from disk.
		if (delQueue != null) {
			try {
				queueLock.lock();
				mmapQueueMap.remove(delQueue.getName());
				LOGGER.log(Level.INFO, "Deleting Queuer {0}", delQueue.getName());
				MMapQueueUtil.deleteQueue(delQueue);
			} finally {
				queueLock.unlock();
			}
		}
	}

	/**
	 * Flush of all non-empty queues
	 */
	public static void checkAndFlush() {

		// Flushing runs without queueLock, so a queue removed by checkAndRunCleaner during this
		// loop may still be visited.
		Iterator<Map.Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();
		while(it.hasNext()) {
			AbstractMMapQueue currQueue = null;
			// Each queue has its own try, so a failure on one is logged and the rest are still
			// flushed; currQueue stays null if it.next() itself throws.
			try {
				Map.Entry<String, AbstractMMapQueue> entry = it.next();
				currQueue = entry.getValue();
				if(!currQueue.isEmpty()) {
					currQueue.flush(false);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while flushing for "+ (currQueue == null ? null : currQueue.getName()), e);
			}
		}
	}

	/**
	 * Iterate over filesystem for processing previously used MMapQueue File and Initializing MMapQueue.
	 */
	public static void initializeMMapQueue() {

		//initialize the port and its corresponding names
		try {
			// A failure while reading port descriptions is only logged; queues are still loaded,
			// and stats then show NA for port names.
			initializeMultiMasterPortDetails();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while loading port related information from multimasterPorts.yaml ", e);
		}
		// Each subdirectory name becomes a queue name; getstats and loggingMmapqueueStats later
		// pass these names to Integer.parseInt, so they must be decimal integers.
		List<String> queDirs = IOUtil.getContainsDirectory(getQueueDir());
		for(String queueName :queDirs) {
			try {
				// The lock is taken and released once per directory, so other threads can create
				// or remove queues between two directories.
				queueLock.lock();
				LOGGER.log(Level.INFO, "Initializing MMapQueue for {0}", queueName);
				File queueDelDir = new File(getQueueDir()+File.separator+queueName+File.separator+"deleted");

				if (!queueDelDir.exists()) {
					queueDelDir.mkdir();
				}

				//Delete leftover .del and .corrupted files from the queue dir
				try 
				{
					File[] delFiles = IOUtil.filterFiles(getQueueDir()+File.separator+queueName, ".del");
					IOUtil.deleteFiles(delFiles);
					File[] corrFiles = IOUtil.filterFiles(getQueueDir()+File.separator+queueName, ".corrupted");
					IOUtil.deleteFiles(corrFiles);
				}
				catch (Exception e) 
				{
					LOGGER.log(Level.SEVERE, "Exception while clearing old files for "+ queueName, e);
				}

				// put replaces any entry of the same name, so calling this after getMMapQueue has
				// already opened a queue swaps in a new instance.
				mmapQueueMap.put(queueName, createMMapQueue(queueName));

			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while creating queue "+queueName, e);
			} finally {
				queueLock.unlock();
			}
		}
	}

	/**
	 * Collect Queues statistics
	 *
 	 * @return Queues Statistics
	 */
	public static JSONObject getstats() {
		JSONObject result = new JSONObject();
		JSONArray queueStats = new JSONArray();

		try {
			// When the queue directory is null, new File throws NullPointerException, which the
			// catch below logs, and the report is built without the disk fields.
			File dir = new File(getQueueDir());
			long totalSpace = dir.getTotalSpace();
			long freeSpace = dir.getUsableSpace();
			long usedSpace = dir.getTotalSpace() - dir.getUsableSpace();

			result.put("totalSpace", totalSpace);
			result.put("freeSpace", freeSpace);
			result.put("usedSpace", usedSpace);

			// Used space is total minus usable space. For example, 200 GB total and 50 GB usable
			// give 150 GB used, written as 75.00% used and 25.00% free.
			float usedPercent = ((float) usedSpace / totalSpace) * 100;
			float freePercent = 100 - usedPercent;
			result.put("used", String.format("%.2f%s", usedPercent, "%"));
			result.put("free", String.format("%.2f%s", freePercent, "%"));


			result.put("_totalSpace", StringUtil.humanReadableByteCount(totalSpace));
			result.put("_freeSpace", StringUtil.humanReadableByteCount(freeSpace));
			result.put("_usedSpace", StringUtil.humanReadableByteCount(usedSpace));

		} catch (Exception e) {

			LOGGER.log(Level.SEVERE,"Exception wile getting disk info ",e);
		}

		// Written before the empty check, so the flag and disk fields appear even when no queue is
		// registered.
		result.put("mmapqueue_enabled", LogManagerUtil.isMMapQueueNeeded());
		if (mmapQueueMap.isEmpty()) {
			return result;
		}

		Iterator<Map.Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();

		long totalMessageBytesProcessed = 0;
		long totalBytesProcessed = 0;
		long totalNumberOfMessagesProcessed = 0;
		long totalNumberOfBacklogMessagesProcessed = 0;
		long totalNumberOfMessagesOffered = 0;
		long totalNumberOfMessagesRemaining = 0;
		long totalBytesRemaining = 0;
		long totalMessageBytesOffered = 0;
		long totalBytesLost = 0;
		long totalBacklogMessageBytesRemaining = 0;
		long totalNumCorruptedFilesCountInServer = 0;
		long filesToBeProcessed = 0;
		long remainingQueues = 0;
		long totalNumberOfCorruptedFilesInDFS = 0;
		long filesMovedToDFSAfterServerStart = 0;
		long totalcorruptedfiles = 0;

		// Per-queue values go into queueStat and running totals in one pass; keys with a leading
		// underscore hold the human-readable form of the matching raw value.
		while(it.hasNext()) {
			Map.Entry<String, AbstractMMapQueue> entry = it.next();
			AbstractMMapQueue queue = entry.getValue();
			MMapQueueStats stats = queue.getStats();
			long random = stats.increementRandom();
			JSONObject queueStat = new JSONObject();

			int portNumber = queue.getSourcePort();
			String portName = multiMasterPortDescriptions.getOrDefault(portNumber ,"NA");

			queueStat.put("ramdom", random);
			// Not guarded: a queue name that is not an integer throws NumberFormatException out of
			// getstats.
			queueStat.put("queueName",Integer.parseInt(queue.getName()));
			queueStat.put("port",portNumber);
			queueStat.put("readFile", queue.getReadFileNumber());
			queueStat.put("writeFile", queue.getWriteFileNumber());
			queueStat.put("portName",portName);
			queueStat.put("readPosition",queue.getReadPosition());
			queueStat.put("writePosition",queue.getWritePosition());
			int laggedFileCount = stats.getLaggedFileCount();
			queueStat.put("laggedFileCount", laggedFileCount);
			filesToBeProcessed += laggedFileCount;
			queueStat.put("bytesRemaining", stats.getBytesRemaining());
			queueStat.put("_bytesRemaining", StringUtil.humanReadableByteCount(queue.getStats().getBytesRemaining()));
			totalBytesRemaining += stats.getBytesRemaining();
			// Counts queues with bytes still left. For example, three queues with 0, 512 and 2048
			// bytes remaining give remainingQueues 2.
			remainingQueues += stats.getBytesRemaining() <= 0 ? 0 : 1;
			queueStat.put("backlogMessageBytesRemaining", stats.getBacklogMessageBytesRemaining());
			queueStat.put("_backlogMessageBytesRemaining", StringUtil.humanReadableByteCount(stats.getBacklogMessageBytesRemaining()));
			totalBacklogMessageBytesRemaining += stats.getBacklogMessageBytesRemaining();
			queueStat.put("backlogMessageBytesProcessed", stats.getBacklogMessageBytesProcessed());
			queueStat.put("_backlogMessageBytesProcessed", StringUtil.humanReadableByteCount(stats.getBacklogMessageBytesProcessed()));

			queueStat.put("bytesProcessed", stats.getBytesProcessed());
			queueStat.put("_bytesProcessed", StringUtil.humanReadableByteCount(stats.getBytesProcessed()));
			totalBytesProcessed += stats.getBytesProcessed();

			queueStat.put("bytesLost", stats.getBytesLostInCorruption());
			queueStat.put("_bytesLost", StringUtil.humanReadableByteCount(stats.getBytesLostInCorruption()));
			totalBytesLost += stats.getBytesLostInCorruption();

			// messagebytes and messagebytesProcessed carry the same value, so readers of either
			// key see the same figure.
			queueStat.put("messagebytes", stats.getMessagebytesProcessed());
			queueStat.put("_messagebytes", StringUtil.humanReadableByteCount(stats.getMessagebytesProcessed()));
			queueStat.put("messagebytesProcessed", stats.getMessagebytesProcessed());
			queueStat.put("_messagebytesProcessed", StringUtil.humanReadableByteCount(stats.getMessagebytesProcessed()));
			totalMessageBytesProcessed += stats.getMessagebytesProcessed();


			queueStat.put("numMessages", stats.getNumberOfMessageProcessed());
			queueStat.put("_numMessages", StringUtil.humanReadableNumber(stats.getNumberOfMessageProcessed()));
			totalNumberOfMessagesProcessed += stats.getNumberOfMessageProcessed();

			queueStat.put("numMessagesOffered", stats.getNumberOfMessagesOffered());
			queueStat.put("_numMessagesOffered", StringUtil.humanReadableNumber(stats.getNumberOfMessagesOffered()));
			totalNumberOfMessagesOffered += stats.getNumberOfMessagesOffered();


			queueStat.put("messagebytesOffered", stats.getMessageBytesOffered());
			queueStat.put("_messagebytesOffered", StringUtil.humanReadableByteCount(stats.getMessageBytesOffered()));
			totalMessageBytesOffered += stats.getMessageBytesOffered();


			queueStat.put("numMessagesInQueue", stats.getNumberOfMessagesLagged());
			queueStat.put("_numMessagesInQueue", StringUtil.humanReadableNumber(stats.getNumberOfMessagesLagged()));
			totalNumberOfMessagesRemaining += stats.getNumberOfMessagesLagged();

			queueStat.put("numBacklogMessagesProcessed", stats.getBacklogMessagesProcessed());
			queueStat.put("_numBacklogMessagesProcessed", StringUtil.humanReadableNumber(stats.getBacklogMessagesProcessed()));
			totalNumberOfBacklogMessagesProcessed += stats.getBacklogMessagesProcessed();
			queueStat.put("lastReadTime", queue.getLastReadTime());
			queueStat.put("_lastReadTime",
					DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(queue.getLastReadTime()));

			//DFS Corruption
			long corruptedFilesInDFS = stats.getNumberOfCorruptedFilesInDFS();
			queueStat.put("_numOfcorruptedFilesInDFSBeforeServerStart", StringUtil.humanReadableNumber(corruptedFilesInDFS) );
			// totalcorruptedfiles sums three sources per queue: files corrupted in DFS before
			// start, files moved to DFS after start, and the in-server list. For example, 1, 2 and
			// 3 give 6.
			totalcorruptedfiles += corruptedFilesInDFS;
			totalNumberOfCorruptedFilesInDFS += corruptedFilesInDFS;
			long corruptedFilesMovedToDFS = stats.getNumberOfCorruptedMovedToDFS();
			queueStat.put("_numOfCorruptedFilesMovedToDfsAfterServerStart" , StringUtil.humanReadableNumber(corruptedFilesMovedToDFS));
			totalcorruptedfiles += corruptedFilesMovedToDFS;
			filesMovedToDFSAfterServerStart += corruptedFilesMovedToDFS;

			//Server Corruption
			JSONArray corruptedFiles = stats.getCorruptedFiles();
			queueStat.put("corruptedFiles", corruptedFiles);
			queueStat.put("numCorruptedFiles", corruptedFiles.length());

			totalNumCorruptedFilesCountInServer += corruptedFiles.length();
			totalcorruptedfiles += corruptedFiles.length();
			queueStats.put(queueStat);
		}
		result.put("queueStats", queueStats);
		result.put("totalMessageBytes", totalMessageBytesProcessed);
		result.put("totalBytes", totalBytesProcessed);
		result.put("totalBytesLost", totalBytesLost);

		result.put("totalMessages", totalNumberOfMessagesProcessed);
		result.put("totalBytesRemaining", totalBytesRemaining);
		result.put("totalMessagesOffered", totalNumberOfMessagesOffered);
		result.put("totalMessagesBytesOffered", totalMessageBytesOffered);
		result.put("totalMessagesRemaining", totalNumberOfMessagesRemaining);
		result.put("totalBacklogMessagesProcessed", totalNumberOfBacklogMessagesProcessed);
		result.put("totalBacklogMessageBytesRemaining", totalBacklogMessageBytesRemaining);
		result.put("_totalBacklogMessageBytesRemaining", StringUtil.humanReadableByteCount(totalBacklogMessageBytesRemaining));
		result.put("_totalBacklogMessagesProcessed", StringUtil.humanReadableNumber(totalNumberOfBacklogMessagesProcessed));
		result.put("_totalBytesLost", StringUtil.humanReadableByteCount(totalBytesLost));
		result.put("_totalMessageBytes", StringUtil.humanReadableByteCount(totalMessageBytesProcessed));
		result.put("_totalBytes", StringUtil.humanReadableByteCount(totalBytesProcessed));
		result.put("_totalMessages", StringUtil.humanReadableNumber(totalNumberOfMessagesProcessed));
		result.put("_totalBytesRemaining", StringUtil.humanReadableByteCount(totalBytesRemaining));
		result.put("_totalMessagesOffered", StringUtil.humanReadableNumber(totalNumberOfMessagesOffered));
		result.put("_totalMessagesBytesOffered", StringUtil.humanReadableByteCount(totalMessageBytesOffered));
		result.put("_totalMessagesRemaining", StringUtil.humanReadableNumber(totalNumberOfMessagesRemaining));
		result.put("totalNumOfCorruptedFiles", totalNumCorruptedFilesCountInServer);
		result.put("_totalNumOfCorruptedFiles", StringUtil.humanReadableNumber(totalNumCorruptedFilesCountInServer));
		result.put("totalNumberOfLaggedFileCount" , filesToBeProcessed);
		result.put("_totalNumberOfLaggedFileCount", StringUtil.humanReadableNumber(filesToBeProcessed));
		result.put("remainingQueues" , remainingQueues);
		result.put("_remainingQueues", StringUtil.humanReadableNumber(remainingQueues));

		//DFS Corruption
		result.put("_totalnumberOfCorruptedFilesInDFSBeforeServerStart", totalNumberOfCorruptedFilesInDFS);
		result.put("_filesMovedToDFSAfterServerStart", filesMovedToDFSAfterServerStart);
		result.put("_corruptedFilesinTotal", totalcorruptedfiles);

		return result;
	}


	public static Iterator<Map.Entry<String, AbstractMMapQueue>> getMmapQueueMapAsIterator(){
		// The iterator walks the live map, so it sees concurrent changes weakly, and its remove()
		// deletes from the registry without taking queueLock.
		return mmapQueueMap.entrySet().iterator();
	}

	/**
	 * Logging for MMapqueuestats 
	 * Includes port name and port number for each queue
	 */
	public static void loggingMmapqueueStats() {
		Iterator<Map.Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();

		while(it.hasNext()) {
			Map.Entry<String, AbstractMMapQueue> entry = it.next();
			AbstractMMapQueue queue = entry.getValue();
			MMapQueueStats stats = queue.getStats();
			// Fields mirror those of getstats but use snake_case keys, and backlog_remaining
			// carries bytes rather than a message count.
			int corruptedFilesLength = stats.getCorruptedFiles().length();
			JSONArray corruptedFilesJsonArray = stats.getCorruptedFiles();
			ZLMap zlMap = new ZLMap();
			int portNumber = queue.getSourcePort();
			String portName = multiMasterPortDescriptions.getOrDefault(portNumber, "NA");
			// Like getstats, this parse is outside the try, so a non-numeric queue name stops the
			// loop for the remaining queues.
			zlMap.put("queue_name", Integer.parseInt(queue.getName()));
			zlMap.put("port", portNumber);
			zlMap.put("port_name", portName);
			zlMap.put("offered_size", stats.getMessageBytesOffered());
			zlMap.put("processed_size", stats.getMessagebytesProcessed());
			zlMap.put("remaining_size", stats.getBytesRemaining() );
			zlMap.put("lost_size", stats.getBytesLostInCorruption());
			zlMap.put("offered_count", stats.getNumberOfMessagesOffered());
			zlMap.put("processed_count", stats.getNumberOfMessageProcessed());
			zlMap.put("remaining_count", stats.getNumberOfMessagesLagged());
			zlMap.put("backlog_processed", stats.getBacklogMessagesProcessed());
			zlMap.put("backlog_remaining",stats.getBacklogMessageBytesRemaining() );
			// The corrupted file names are copied from the JSONArray into a typed ZLList, one
			// getString per index, before being put in the record.
			ZLList<String> corruptedFilesZLlist = new ZLList<>(String.class);
			for (int i = 0; i < corruptedFilesLength; i++) {
				corruptedFilesZLlist.add(corruptedFilesJsonArray.getString(i));
			}
			zlMap.put("corrupted_files_list", corruptedFilesZLlist);
			zlMap.put("corrupted_files_count", corruptedFilesZLlist.size());
			zlMap.put("read_file", queue.getReadFileNumber());
			zlMap.put("write_file", queue.getWriteFileNumber());
			zlMap.put("read_position",queue.getReadPosition());
			zlMap.put("write_position",queue.getWritePosition());
			zlMap.put("lagged_filecount", stats.getLaggedFileCount());
			zlMap.put("last_readtime", queue.getLastReadTime());
			// A failure in sending one record is logged and the loop goes on to the next queue.
			try {
				LogAPI.log(MMAPQUEUESTATS_LOGTYPE, zlMap);

			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while logging queue specific mmapqueue stats", e);
			}

		}

	}



	/**
	 * This method reads the port numbers and port descriptions from multimasterPorts.yaml and initializes multiMasterPortDescriptions
	 * @throws Exception
	 */
	private static void initializeMultiMasterPortDetails() throws Exception {

		// Expects MultiMaster to map group names to maps of port keys, each holding a description;
		// for example MultiMaster, then a group, then port 9000 with a description. Group names
		// are dropped and only port key to description is kept.
		Map portNameMappings = IOUtil.parseYAML(MULTIMASTER_PORTS_FILE_LOCATION);
		Object multiMasterPortsInfo = portNameMappings.get("MultiMaster");
		// The cast is unchecked, so a wrongly shaped file fails later with ClassCastException; a
		// missing MultiMaster key gives null and the loop throws NullPointerException, which
		// initializeMMapQueue logs.
		Map<String, Map<String, Map<String, String>>> multiMasterMapPortDetails = (Map<String, Map<String, Map<String, String>>>) multiMasterPortsInfo;
		for (Map.Entry<String, Map<String, Map<String, String>>> multiMasterPortEntries : multiMasterMapPortDetails.entrySet()) {
			Map<String, Map<String, String>> multiMasterPortForwardingMechanisms = multiMasterPortEntries.getValue();
			for (Map.Entry<String, Map<String, String>> portInfos : multiMasterPortForwardingMechanisms.entrySet()) {
				Map<String, String> portData = portInfos.getValue();
				// Entries are added to the existing map without clearing it, and a port key found
				// in two groups keeps the description seen last.
				multiMasterPortDescriptions.put(portInfos.getKey(), portData.get("description"));
			}
		}
		LOGGER.log(Level.INFO, "The portDescriptions is {0}", multiMasterPortDescriptions);
	}
}
