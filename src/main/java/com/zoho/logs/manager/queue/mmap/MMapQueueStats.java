/*
 * Keeps per-queue counters that queue code increments as messages are offered, processed or lost.
 * It derives backlog figures on demand from the queue's current read and write file numbers and
 * positions, treating each file as PAGE_SIZE bytes. The counters are plain long fields updated
 * with += and ++, while random uses an AtomicLong. toString gathers every figure, including a
 * directory listing of corrupted files.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.queue.QueueManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueStats {

	private static final Logger LOGGER = Logger.getLogger(MMapQueueStats.class.getName());

	/**
	 * Read afresh on each call that derives a figure, so results reflect the queue's positions at
	 * that moment.
	 */
	private AbstractMMapQueue queue;
	
	private long numberOfMessagesOffered = 0L;
	private long messagebytesOffered = 0L;
	private long numberOfMessageProcessed = 0L;
	private long bytesProcessed = 0L;
	private long messagebytesProceassed = 0L;
	private long bytesLostInCorruption = 0L;
	private long backlogMessagesProcessed = 0L;
	private long backlogMessageBytesProcessed = 0L;
	private long numberOfCorruptedFilesInDFS = 0L;
	private long numberOfCorruptedFilesMovedToDFS = 0L;

	private AtomicLong random = new AtomicLong();

	public MMapQueueStats(AbstractMMapQueue queue) {
		this.queue = queue;
	}

	public long getNumberOfMessagesOffered() {
		return this.numberOfMessagesOffered;
	}

	public long increementRandom() {
		return random.incrementAndGet();
	}
	
	public void incrementNumberOfMessagesOffered() {
		numberOfMessagesOffered++;
	}
	
	public long getNumberOfMessageProcessed() {
		return this.numberOfMessageProcessed;
	}
	public void incrementNumberOfMessageProcessed() {
		numberOfMessageProcessed++;
	}

	public long getBytesProcessed() {
		return this.bytesProcessed;
	}
	public void incrementBytesProcessed(long bytes) {
		bytesProcessed += bytes;
	}
	
	public long getMessagebytesProcessed() {
		return this.messagebytesProceassed;
	}
	public void incrementMessagebytesProcessed(long messagebytes) {
		this.messagebytesProceassed += messagebytes;
	}

	public long getBytesLostInCorruption() {
		return this.bytesLostInCorruption;
	}
	public void incrementBytesLostInCorruption(long bytesLost) {
		this.bytesLostInCorruption += bytesLost;
	}

	public long getBacklogMessagesProcessed() {
		return this.backlogMessagesProcessed;
	}
	public void incrementBacklogMessagesProcessed() {
		this.backlogMessagesProcessed++;
	}

	/**
	 * Offered minus processed; for example, 10 offered and 7 processed give 3.
	 */
	public long getNumberOfMessagesLagged() {
		return this.numberOfMessagesOffered - this.numberOfMessageProcessed;
	}
	public long getMessageBytesOffered() {
		return this.messagebytesOffered;
	}
	public void incrementMessageBytesOffered(long messagebytes) {
		this.messagebytesOffered += messagebytes;
	}

	/**
	 * Within one file this is write position minus read position, for example 5000 - 1000 = 4000.
	 * Across files it adds the unread rest of the read file, the full files in between and the
	 * written part of the write file: read file 3 at 1000 and write file 5 at 200 give 33554432 +
	 * 33553432 + 200 = 67108064. The 1L keeps the multiplication in long.
	 */
	public long getBytesRemaining() 
	{
		int laggedfilecount = getLaggedFileCount();
		if(laggedfilecount <= 0) 
		{
			return queue.getWritePosition() - queue.getReadPosition();
		}

		long bytesRem = (laggedfilecount - 1L) * MMapQueueConstants.PAGE_SIZE;
		bytesRem += MMapQueueConstants.PAGE_SIZE - queue.getReadPosition();
		bytesRem += queue.getWritePosition();
		return bytesRem;

	}

	public int getLaggedFileCount() 
	{
		return queue.getWriteFileNumber() - queue.getReadFileNumber();
	}

	/**
	 * Lists names in the queue's TO_DELETE_FOLDER that end in "corrupted", with the base directory
	 * taken from QueueManager.getQueueDir; any failure yields an empty array.
	 */
	public JSONArray getCorruptedFiles() 
	{
		try 
		{
			return IOUtil.getFilteredFileArray(QueueManager.getQueueDir() + File.separator + queue.getName() + File.separator + MMapQueueConstants.TO_DELETE_FOLDER,"^.*corrupted$");
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception while getting corrupted file list ", e);
			return new JSONArray();
		}
	}

	/**
	 * Compares the read file number with getStart. Past it, the result is 0; on it, the rest of
	 * that page; before it, whole pages up to getStart plus the rest of the current page. For
	 * example, start 10 and read file 8 at 1000 give 2 × 33554432 + 33553432 = 100662296.
	 */
	public long getBacklogMessageBytesRemaining() 
	{

		int readfile = queue.getReadFileNumber();
		int readpos = queue.getReadPosition();

		if(readfile > queue.getStart()) 
		{
			return 0;
		}
		else if(readfile == queue.getStart()) 
		{
			return (long) MMapQueueConstants.PAGE_SIZE - readpos;
		}
		else 
		{
			long bytesRem;
			bytesRem = ((long) queue.getStart() - readfile) * MMapQueueConstants.PAGE_SIZE;
			bytesRem += (long) MMapQueueConstants.PAGE_SIZE - readpos;
			return bytesRem;
		}

	}
	
	public void increaseCorruptedFilesInDFSCount() {
		this.numberOfCorruptedFilesInDFS++;
	}
	
	public long getNumberOfCorruptedFilesInDFS() {
		return this.numberOfCorruptedFilesInDFS;
	}
	
	public void increaseCorruptedFilesMovedToDFSCount() {
		this.numberOfCorruptedFilesMovedToDFS++;
	}
	
	public long getNumberOfCorruptedMovedToDFS() {
		return this.numberOfCorruptedFilesMovedToDFS;
	}
	
	public long getBacklogMessageBytesProcessed() {
		return this.backlogMessageBytesProcessed;
	}
	
	public void incrementBacklogMessageBytesProcessed(long backlogMessageBytesProcessed) {
		this.backlogMessageBytesProcessed += backlogMessageBytesProcessed;
	}
	
	/**
	 * Calls getCorruptedFiles, so every call lists a directory.
	 */
	@Override
	public String toString() {
		return "MMapQueueStats [NumberOfMessagesOffered()=" + getNumberOfMessagesOffered()
		+ ", NumberOfMessageProcessed()=" + getNumberOfMessageProcessed() 
		+ ", BytesProcessed()=" + getBytesProcessed() 
		+ ", MessagebytesProcessed()=" + getMessagebytesProcessed() 
		+ ", BytesLostInCorruption()=" + getBytesLostInCorruption() 
		+ ", BacklogMessagesProcessed()=" + getBacklogMessagesProcessed()
		+ ", NumberOfMessagesLagged()=" + getNumberOfMessagesLagged() 
		+ ", MessageBytesOffered()=" + getMessageBytesOffered() 
		+ ", BytesRemaining()=" + getBytesRemaining() 
		+ ", LaggedFileCount()=" + getLaggedFileCount() 
		+ ", CorruptedFiles()=" + getCorruptedFiles() 
		+ ", BacklogMessageBytesRemaining()=" + getBacklogMessageBytesRemaining() 
		+ ", NumberOfCorruptedFilesInDFS()=" + getNumberOfCorruptedFilesInDFS()
		+ ", NumberOfCorruptedMovedToDFS()=" + getNumberOfCorruptedMovedToDFS()
		+ ", BacklogMessageBytesProcessed()=" + getBacklogMessageBytesProcessed()
		+ "]";
	}
}
