/*
 * Persists one named queue of keyed records in a series of memory-mapped page files, plus a small
 * meta file that stores the write and read cursors. Writers append under one lock and spill into
 * the next file when a record does not fit. Readers work under a second lock and only see data up
 * to the write point that flush publishes. A read returns the next record without consuming it;
 * the caller then commits or resets it through processQueueOperation, which moves and/or persists
 * the read cursor. On startup and on damaged records, the cursors are reconciled with the data
 * files on disk, and files that cannot be read are skipped or retired.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.communication.LogConnectionHandler;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MMapQueue extends AbstractMMapQueue {

	private static final Logger LOGGER = Logger.getLogger(MMapQueue.class.getName());
	/**
	 * Matches keys with at least four underscore-separated leading parts; group 1 captures a run
	 * of digits or the literal DUMMY that either ends the key or is followed by another underscore
	 * segment, e.g. "a_b_c_d_123" or "a_b_c_d_DUMMY_x".
	 */
	public static final Pattern UNIQUE_KEY = Pattern.compile("^.*_.*_.*_.*_([0-9]+|DUMMY)(_.*)?$");
	public static final int METADATA_VERSION = 1;
	/**
	 * Any name ending in "bin" counts as a data file; init uses the matches both to tell a fresh
	 * queue directory from an existing one and to derive the read and write file numbers.
	 */
	public static final String DATA_FILE_PATTERN = "^.*bin$";
	
	
	static {
		// Started once, when the class loads, and shared by every queue instance in the process.
		MMapCleaner cleaner = new MMapCleaner();
		// Daemon, so tools that only read queue files (MmapQueueFileChecker) end when done.
		cleaner.setDaemon(true);
		cleaner.start();
	}
	
	
	@Override
	public String getQueueBaseDir() {
		return this.queueBaseDir;
	}
	
	@Override
	public String getName() {
		return this.queueName;
	}  

	@Override
	public MetaData getMetaData() {
		return this.metaData;
	}


	private String queueBaseDir;
	private String queueName;
	private int queueNumber;
	
	private int sourcePort;
	
	/**
	 * Set at init when data files already exist, and again on every peek and on every poll whose
	 * key matches.
	 */
	private long lastReadTime;
	
	/**
	 * The meta page holds five ints: version at 0, write file number at 4, write position at 8,
	 * read file number at 12, read position at 16.
	 */
	private PageResource pageResourceForMeta;
	private PageResource pageResourceForWrite;
	private PageResource pageResourceForRead;

	private MetaData metaData;
	
	/**
	 * Set when the read side moves to a different file; peek and poll clear it before fetching a
	 * new record, and isQueueEOFReached reports it.
	 */
	private boolean isEOF = false;

	private MMapQueueStats stats = new MMapQueueStats(this);
	
	/**
	 * Reused 8-byte scratch arrays holding a file number followed by a position; one serves the
	 * write cursor and one the read cursor, so each is filled and written out as a pair.
	 */
	private byte[] byteForWriteMeta = new byte[8];
	private byte[] byteForReadMeta = new byte[8];
	
	public MMapQueue(String queueDir, String queueName) throws Exception {
		this.queueName = queueName;
		// The queue number is the text after the first '-', e.g. "queue-3" gives 3; a name with no
		// '-' is parsed whole, and a non-numeric result throws NumberFormatException before any
		// file is touched.
		String queueNumberStr = queueName.substring(queueName.indexOf("-")+1);
		this.queueNumber = Integer.parseInt(queueNumberStr);
		this.queueBaseDir = queueDir;
		metaData = new MetaData(this);
		init();
	}
	
	@Override
	public int getReadFileNumber() {
		return metaData.getReadFileNumber();
	}
	@Override
	public int getWriteFileNumber() {
		return metaData.getWriteFileNumber();
	}
	
	/**
	 * Guards the write cursor and write page; offer and flush take it, and init takes it together
	 * with readLock.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Guards the read cursor and read page; readStrAndBytes, flush and init take it.
	 */
	private ReentrantLock readLock = new ReentrantLock();

	/**
	 * The write file number found at startup, before init rotates to a new file; it stays 0 for a
	 * queue created without a meta file. Messages read from files numbered above it count as new,
	 * the rest as backlog.
	 */
	private int initWriteFileNumber =0;
	
	/**
	 * Holds both locks while it rebuilds the cursors, so no offer or read can run against
	 * half-built page resources.
	 */
	public void init() throws Exception {
		readLock.lock();
		lock.lock();
		try {
			String queueDir = this.queueBaseDir+"/"+this.queueName;
			String metaFileName = this.queueName+".meta";
			String metaFilePath = queueDir+"/"+metaFileName;
			
			List<String> fileList = IOUtil.getFilteredFileList(queueDir, DATA_FILE_PATTERN);
			// An empty data file list marks a new queue, so the directory and its "deleted"
			// subdirectory are created first.
			if (fileList.isEmpty()) {
				IOUtil.createDir(queueDir);
				IOUtil.createDir(queueDir+File.separator+"deleted");
				LOGGER.log(Level.INFO,"Creating queue directory {0}",queueDir);
			} else {
				LOGGER.log(Level.INFO,"MetaFile name is {0} , QueueDir:{1} ,  QueueName:{2}", new Object[] {metaFilePath, this.queueBaseDir, this.queueName });
				lastReadTime = DateUtil.getCurrentTimeMillis();
			}
			
			LOGGER.log(Level.INFO,"File Contents for the queue {0} is {1}", new Object[] { queueName, MMapQueueUtil.getFileList(queueBaseDir, queueName) });
			
			LOGGER.log(Level.INFO,"Meta file content is {0}", MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this));
			
			
			File metaFile = new File(metaFilePath);
			
			int tempReadFileNumber = 0 ;
			int tempWriteFileNumber = 0;
			
			if(!fileList.isEmpty()) {
				// Index 0 is the read file number and index 1 the write file number; both stay 0
				// when no data files exist.
				int[] readAndWriteFileNumber = MMapQueueUtil.getReadAndWriteFileNumberFromFileList(fileList);
			     tempReadFileNumber = readAndWriteFileNumber[0];
				 tempWriteFileNumber = readAndWriteFileNumber[1];
				 LOGGER.log(Level.INFO,"TempReadFileNo : {0} TempWriteFileNo : {1}", new Object[] { tempReadFileNumber, tempWriteFileNumber });
			}

			
			// Without a meta file, the numbers taken from the file list become the cursors and
			// both positions start at 0.
			if (!metaFile.exists()) {
				LOGGER.log(Level.INFO,"MetaFile does not exist for {0}", new Object[] { this.queueName });
				
				metaData.setReadFileNumber(tempReadFileNumber);
				metaData.setWriteFileNumber(tempWriteFileNumber);
				initPageResources();
			}
			else
			{
				LOGGER.log(Level.INFO,"MemoryMap files already exists for {0}", new Object[] { this.queueName });
				pageResourceForMeta = new PageResource(queueBaseDir,queueName,metaFileName);
				pageResourceForMeta.initForReadWrite(0,20);

				pageResourceForMeta.move(0);
				
				// A stored write file number more than one away from the file list's is
				// distrusted; the file list wins and the write position drops to 0.
				int writeFileNumber = pageResourceForMeta.getInt(4);
				
				
				
				int writePos = 0;
				if(Math.abs(writeFileNumber-tempWriteFileNumber)>1)
				{
						LOGGER.log(Level.INFO,"Write File meta corrupted for {0} file number {1} new file number", new Object[] { 
						this.queueName,metaData.getWriteFileNumber(),tempWriteFileNumber });
				writeFileNumber =tempWriteFileNumber;
				}
				else
				 {
					 writePos = pageResourceForMeta.getInt(8);	
					 
					 // A write position within 4 bytes of the page end cannot hold another length
					 // field, so it is treated as damaged.
					 if (writePos>MMapQueueConstants.PAGE_SIZE - 4) {
						 writeFileNumber =tempWriteFileNumber;
							LOGGER.log(Level.INFO,"META CORRUPTED : Write File Pos corrupted for {0} file number Pos {1} ", new Object[] { 
									this.queueName , metaData.getWriteFileNumber(),writePos });
						 writePos = 0;
					 }
				 }
				
				
				int readFileNumber =  pageResourceForMeta.getInt(12);
				

				 int readPos = 0;

				 // The read file number must match the file list exactly, unlike the write check,
				 // which tolerates a difference of one.
				 if(Math.abs(readFileNumber-tempReadFileNumber)!=0)
				 {
		 				LOGGER.log(Level.INFO,"Read File meta corrupted for {0} file number {1} new file number {2}", new Object[] { 
							this.queueName,readFileNumber,tempReadFileNumber });
						readFileNumber = tempReadFileNumber;
				 }
				 else
				 {
					 readPos = pageResourceForMeta.getInt(16);
					 if (readPos>MMapQueueConstants.PAGE_SIZE) {
						readFileNumber = tempReadFileNumber;
						LOGGER.log(Level.INFO,"META CORRUPTED : Read File Pos corrupted for {0} file number Pos {1} ", new Object[] { 
								this.queueName , metaData.getWriteFileNumber(),readPos });
						readPos = 0;
					 } 
				 }
				

				 
				// Read may never be ahead of write: a read file past the write file is pulled back
				// to the write cursor, e.g. read 7 / write 5 becomes read 5 at the write position.
				if (readFileNumber > writeFileNumber) {
					LOGGER.log(Level.INFO,"META CORRUPTED : Read File no > write File No ,so fixing it  RFN {0} WFN {1}", new Object[] { 
							readFileNumber , writeFileNumber });
					readFileNumber = writeFileNumber;
					readPos = writePos;
				}

				if (readFileNumber == writeFileNumber && readPos > writePos) {
					LOGGER.log(Level.INFO,"META CORRUPTED : Read File pos > write File pos ,so fixing it  RFP {0} WFP {1}", new Object[] { 
							readPos , writePos });
					readPos = writePos;
				}
				

				metaData.setReadFileNumber(readFileNumber);
				metaData.setReadPosition(readPos);
				
				metaData.setWriteFileNumber(writeFileNumber);
				metaData.setWritePosition(writePos);
				
				
				String readFileName = metaData.getReadFileName();
				String writeFileName = metaData.getWriteFileName();
				LOGGER.log(Level.INFO,"Initial Meta Info: Write File  {0} & Write Pos {1} &  Read File {2} & Read Pos {3}", new Object[] { 
						 writeFileName,
						writePos, readFileName,  readPos });
				
				// The reconciled cursors are written back to the meta file before any page is
				// opened.
				updateMetaData();
				
				this.createNewPageResourceForWrite(metaData.getWriteFileNumber(),writePos,false);
				this.createNewPageResourceForRead(metaData.getReadFileNumber(),readPos, false);
				
				initWriteFileNumber = writeFileNumber;
				// Puts -1 where the next length would go, so this file ends here and the reader
				// moves on to the next file once it has drained it.
				pageResourceForWrite.writeInt(-1);
				// After a restart every new write goes to a fresh file; initWriteFileNumber keeps
				// the pre-rotation number for the backlog statistics.
				rotateWriteFile();
				flush(true);//Flush immediately as we have moved to next write file
				LOGGER.log(Level.INFO,"Initial Meta Info: Write File  {0} & Write Pos {1} &  Read File {2} & Read Pos {3}  Write File  {4} & Write Pos {5}",  
				 new Object[] {
				 this.metaData.getWriteFileName(), this.metaData.getWritePosition(),
				  this.metaData.getReadFileName(), this.metaData.getReadPosition(), metaData.getWriteFileNumberForRead(), metaData.getWritePositionForRead() });
			}		
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while initializing queue ", e);
				throw e;
			} finally {
				lock.unlock();
				readLock.unlock();
			}
	} 
	
	
	/**
	 * Used only when no meta file exists: creates the meta page, stamps the version, opens both
	 * data pages at position 0, and persists the cursors.
	 */
	private void initPageResources() throws Exception {

		int writeFileNumber = metaData.getWriteFileNumber();
		int readFileNumber = metaData.getReadFileNumber();
		
		String metaDataFileName = this.queueName+".meta";
		pageResourceForMeta = new PageResource(this.queueBaseDir,this.queueName,metaDataFileName);
		pageResourceForMeta.initForReadWrite(0,20);
		
		pageResourceForMeta.writeInt(0, METADATA_VERSION); 

		createNewPageResourceForWrite(writeFileNumber, 0, false);
		
		createNewPageResourceForRead(readFileNumber, 0,false);
		
		String writeFileName = metaData.getWriteFileName();
		String readFileName = metaData.getReadFileName();
		LOGGER.log(Level.INFO,"Initial Meta Info: Write File  {0} & Write Pos {1} &  Read File {2} & Read Pos {3}", new Object[] { writeFileName,
				0, readFileName,  0 });
		
		updateMetaData();
	}

	/**
	 * Opens the data file for the given number at a position and makes it the write cursor; the
	 * meta file is written only when updateMeta is true, as on rotation.
	 */
	private void createNewPageResourceForWrite(int writeFileNumber,int position, boolean updateMeta) throws Exception {
		String writeFileName = metaData.getFileName(writeFileNumber);
		pageResourceForWrite = new PageResource(this.queueBaseDir,this.queueName,writeFileName);
		pageResourceForWrite.initForReadWrite(position,MMapQueueConstants.PAGE_SIZE);
		metaData.setWriteFileNumber(writeFileNumber);
		metaData.setWritePosition(position);
		if(updateMeta)
		{
			updateWriteMeta();
		}
	}

	/**
	 * The in-memory read cursor is set before the page is opened, and the meta file is updated
	 * only when asked.
	 */
	private void createNewPageResourceForRead(int readFileNumber, int position, boolean updateMeta) throws Exception {
		String readFileName = metaData.getFileName(readFileNumber);
		pageResourceForRead = new PageResource(this.queueBaseDir,this.queueName,readFileName);
		
		metaData.setReadFileNumber(readFileNumber);
		metaData.setReadPosition(position);
		
		pageResourceForRead.initForRead(position,MMapQueueConstants.PAGE_SIZE,null);
		
		if(updateMeta)
		{
			updateReadMeta();
		}
	}


	/**
	 * At 4 bytes or less from the page end no record header fits, so the file is retired as done
	 * (not corrupt) and reading moves to the next file, unless it is still the flushed write file.
	 */
	private void checkForEOFAndRotate() throws Exception {
		if (MMapQueueConstants.PAGE_SIZE - metaData.getReadPosition() <= 4) {
			if (metaData.getReadFileNumber() != metaData.getWriteFileNumberForRead() ) {
				MMapQueueUtil.markFileForDeletionOrCorruption(this, metaData.getReadFileName(), false);
				rotateReadFile();
			}
		}
	}
	

	/**
	 * Returns the record at the read cursor without advancing it; the cursor moves only when the
	 * caller commits through updateReadPosition. A null result means there is nothing readable yet
	 * or a damaged region was skipped.
	 */
	private Object[] readStrAndBytes() throws Exception {
		readLock.lock();
		try {
			if (isReadPositionOutOfBounds()) {
				// Stats are logged at most once every five minutes, and only while offered and
				// processed counts differ.
				if(( DateUtil.getCurrentTimeMillis() - lastStatsPrint)>5*60*1000 && stats.getNumberOfMessagesOffered() != stats.getNumberOfMessageProcessed() )
				{
					LOGGER.log(Level.FINE,"Stats {0}", stats.toString());
					lastStatsPrint = DateUtil.getCurrentTimeMillis();
				}
				return null;
			}

			checkForEOFAndRotate();
			
			Object[] obj = pageResourceForRead.getStringAndBytes(metaData.getReadPosition(), metaData);
			// A null record in a file other than the flushed write file means its end marker was
			// reached, so the file is retired and reading continues in the next file.
			if (obj == null && metaData.getReadFileNumber() != metaData.getWriteFileNumberForRead()) {
				LOGGER.log(Level.INFO,"File Rotated : {0}", metaData.getReadFileName());
				MMapQueueUtil.markFileForDeletionOrCorruption(this,  metaData.getReadFileName(), false);
				rotateReadFile();
				LOGGER.log(Level.INFO,"Meta {0} ", MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this));
			} else {
				if (!MMapQueueUtil.isKeyCorrupted(obj)) {
					return obj;
				}
				LOGGER.log(Level.WARNING,"Corrupted key is {0}", new Object[] { obj[1] });
				// The record is damaged: the code first tries to step back to the last good record
				// in this file; only if that fails is the file marked corrupt and skipped.
				if(isCorruptioNotRestored()) {
					LOGGER.log(Level.WARNING,"File Corrupted and Not Restored {0}", metaData.getReadFileName()); 
					MMapQueueUtil.markFileForDeletionOrCorruption(this,  metaData.getReadFileName(), true);
					rotateReadFile();
					LOGGER.log(Level.WARNING,"File Corrupted {0} Meta {1} ", new Object[] { metaData.getReadFileName(), MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this)});
				}
			}

			// After a rotation or repair the cursor may now sit at the flushed write point, so it
			// is checked again before the second read.
			if (isReadPositionOutOfBounds()) {
				return null;
			}
			obj = pageResourceForRead.getStringAndBytes(metaData.getReadPosition(), metaData);
			// A record that is still damaged after recovery is not handed out; the caller gets
			// null and retries later.
			return obj == null || !MMapQueueUtil.isKeyCorrupted(obj) ? obj : null;
		} catch(LogException e){
			if(isCorruptioNotRestored()) {
				LOGGER.log(Level.SEVERE,"File Corrupted and Not Restored {0}", metaData.getReadFileName()); 
				MMapQueueUtil.markFileForDeletionOrCorruption(this,  metaData.getReadFileName(), true);
				rotateReadFile();
				LOGGER.log(Level.WARNING,"File Corrupted {0} Meta {1} " , new Object[]{metaData.getReadFileName(), MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this)});
			}
			updateReadMeta();
			return null;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Record size is key plus message plus two 4-byte fields, and the write cursor advances by
	 * exactly that. Example: with 100 bytes left, a 30-byte key and 80-byte message need 118, so
	 * -1 is written, the file rotates and the record lands at 0, leaving the position at 118.
	 */
	private void writeStrAndBytes(byte[] key, byte[] messageBytes) throws Exception {

		try {
			int availableBytes = MMapQueueConstants.PAGE_SIZE - metaData.getWritePosition();
			int messageSizeInBytes = key.length + messageBytes.length + 4+4;
			
			if (availableBytes >= messageSizeInBytes) { 
				pageResourceForWrite.writeStrAndBytes(key,messageBytes);
			} else {
				// With 4 bytes or less left, no -1 is written; the reader's own check in
				// checkForEOFAndRotate treats that tail as the end of the file.
				if (availableBytes > 4) {
					pageResourceForWrite.writeInt(-1);
				}
				rotateWriteFile();
				pageResourceForWrite.writeStrAndBytes(key,messageBytes);
			}
			
			metaData.updateWritePosition(messageSizeInBytes);
			updateWriteMeta();
			
		} catch (LogException e) {
			LOGGER.log(Level.SEVERE, "Exception while writing", e);
			if (ServerIdentifier.isMultiMaster()) {
				System.exit(29);
			}
		}
		
	}
	
	private void writeStrAndBytesAndBuffer(byte[] key, byte[] messageBytes, ByteBuffer buffer) throws Exception {

		try {
			int availableBytes = MMapQueueConstants.PAGE_SIZE - metaData.getWritePosition();
			// Only one 4-byte field is added here to the key, message and remaining buffer bytes.
			int messageSizeInBytes = key.length + messageBytes.length + buffer.remaining() + 4;
			
			if (availableBytes >= messageSizeInBytes) { 
				pageResourceForWrite.writeStrAndBytesAndBuffer(key,messageBytes, buffer);
			} else {
				if (availableBytes > 4) {
					pageResourceForWrite.writeInt(-1);
				}
				rotateWriteFile();
				pageResourceForWrite.writeStrAndBytesAndBuffer(key,messageBytes, buffer);
			}
			
			metaData.updateWritePosition(messageSizeInBytes);
			updateWriteMeta();
			
		} catch (LogException e) {
			LOGGER.log(Level.SEVERE, "Exception while writing", e);
			if (ServerIdentifier.isMultiMaster()) {
				System.exit(29);
			}
		}
		
	}
	
	private void writeBuffer(ByteBuffer buffer) throws Exception {

		try {
			int availableBytes = MMapQueueConstants.PAGE_SIZE - metaData.getWritePosition();
			// The whole buffer is written as given, with no header added here, so its remaining
			// bytes are the full record size.
			int messageSizeInBytes = buffer.remaining();
			
			if (availableBytes >= messageSizeInBytes) { 
				pageResourceForWrite.writeBuffer(buffer);
			} else {
				if (availableBytes > 4) {
					pageResourceForWrite.writeInt(-1);
				}
				rotateWriteFile();
				pageResourceForWrite.writeBuffer(buffer);
			}
			
			metaData.updateWritePosition(messageSizeInBytes);
			updateWriteMeta();
			
		} catch (LogException e) {
			LOGGER.log(Level.SEVERE, "Exception while writing", e);
			if (ServerIdentifier.isMultiMaster()) {
				System.exit(29);
			}
		}
		
	}
	

	/**
	 * The old write page is closed before the next file is opened, and the new cursor (position 0)
	 * goes straight to the meta file.
	 */
	private void rotateWriteFile() throws Exception {
		int fileNumber = getNextFileNumber("write");
		pageResourceForWrite.close();
		createNewPageResourceForWrite(fileNumber,0,true);
	}

	private void rotateReadFile() throws Exception {
		
		int oldFile = metaData.getReadFileNumber();
		int fileNumber = getNextFileNumber("read");
		// When the next read number equals the current one, reading restarts at 0 in the same
		// file; isEOF is left unchanged.
		if(oldFile!=fileNumber) {
			isEOF = true;
		} else {
			LOGGER.log(Level.WARNING,"Queue {0} : Old File {1} same as new Rotated File {2}", new Object[]{this.queueName, oldFile, fileNumber });
		}
		
		pageResourceForRead.close();
		createNewPageResourceForRead(fileNumber,0,true);
	}

	@Override
	public void processQueueOperation(int queueOp) throws Exception {
		// 1: commit to file only, 2: commit in memory only, 3: commit both, anything else: reset
		if (queueOp == 1) {
			// Persists the current in-memory read cursor without first advancing it past the held
			// record.
			updateReadMeta();
			LOGGER.log(Level.FINER,"After Commit(File Only) Queue Name:{0}, Pos:{1}, FName:{2}", new Object[]{this.getName(), this.getReadPosition(), this.getReadFileNumber()});
		}
		else if (queueOp == 2) {
			updateReadPosition();
			LOGGER.log(Level.FINER,"After Commit(In Memory Only) Queue Name:{0}, Pos:{1}, FName:{2}", new Object[]{this.getName(), this.getReadPosition(), this.getReadFileNumber()});
		}
		else if (queueOp == 3) {
			updateReadPosition();
			updateReadMeta();
			LOGGER.log(Level.FINER,"After Commit Queue Name:{0}, Pos:{1}, FName:{2}", new Object[]{this.getName(), this.getReadPosition(), this.getReadFileNumber()});
		}
		else {
			LOGGER.log(Level.FINER,"Before Reset Queue Name:{0}, Pos:{1}, FName:{2}", new Object[]{this.getName(), this.getReadPosition(), this.getReadFileNumber()});
			resetReadMeta();
			LOGGER.log(Level.FINER,"After Reset Queue Name:{0}, Pos:{1}, FName:{2}", new Object[]{this.getName(), this.getReadPosition(), this.getReadFileNumber()});
		}
	}

	/**
	 * Reloads the read cursor from meta offsets 12 and 16, discarding in-memory commits made with
	 * operation 2 that were never written to the file.
	 */
	private void resetReadMeta() throws Exception {		
		metaData.setReadFileNumber(pageResourceForMeta.getInt(12));
		metaData.setReadPosition(pageResourceForMeta.getInt(16));
	}

	/**
	 * Commits the record held in data: data[0] is the record body size, so the cursor moves by
	 * that plus the 8 header bytes. Example: a body of 50 at position 100 moves the cursor to 158.
	 * It does nothing when no record is held.
	 */
	private void updateReadPosition() {
		
		if(this.data == null)
		{
			return;
		}
		int totalSize = (int) this.data[0]; 
		
		metaData.updateReadPosition(8+totalSize); 
		
		stats.incrementBytesProcessed((int)totalSize);
		// Message bytes are the body size minus the key string's length, as held in data[1].
		int msgSize = totalSize-((String) this.data[1]).length();
		stats.incrementMessagebytesProcessed(msgSize);
		if(metaData.getReadFileNumber()>initWriteFileNumber) {
			stats.incrementNumberOfMessageProcessed();
		}
		else {
			stats.incrementBacklogMessagesProcessed();
			stats.incrementBacklogMessageBytesProcessed(msgSize);
		}
		stats.increementRandom();
		
		this.data = null;
	} 

	/**
	 * Any operation other than "read" picks the next write file number.
	 */
	private int getNextFileNumber(String operation) {
		int fileNumber = 0;
		if ("read".equals(operation)) {
			fileNumber = metaData.getNextReadFileNumber();
		} else {
			fileNumber = metaData.getNextWriteFileNumber();
		}
		return fileNumber;
	}

	private void updateMetaData() throws Exception {
		updateWriteMeta();
		updateReadMeta();
	}
	
	
	/**
	 * Writes file number and position together as 8 bytes at meta offset 4, so the pair on disk is
	 * never split across two writes.
	 */
	private void updateWriteMeta() throws Exception {
		int writepos = metaData.getWritePosition();
		ByteUtil.putInt(byteForWriteMeta, 0, metaData.getWriteFileNumber());
		ByteUtil.putInt(byteForWriteMeta, 4, writepos);
		pageResourceForMeta.write(4,byteForWriteMeta);
		
		LOGGER.log(Level.FINER,"{0} Write [FN:{1} Pos:{2}] Read [FN:{3} Pos:{4}]", new Object[] { this.queueName, metaData.getWriteFileNumber(), writepos, metaData.getReadFileNumber(), metaData.getReadPosition()} );
		
	}

	
	/**
	 * Writes the read file number and position together at meta offset 12, then rethrows any
	 * failure after logging both cursors.
	 */
	public void updateReadMeta() throws Exception  {
		try { 
			int readpos = metaData.getReadPosition();
			ByteUtil.putInt(byteForReadMeta, 0, metaData.getReadFileNumber());
			ByteUtil.putInt(byteForReadMeta, 4, readpos);
			pageResourceForMeta.write(12,byteForReadMeta);
				
			LOGGER.log(Level.FINER,"{0} Read [FN:{1} Pos:{2}] Write [FN:{3} Pos:{4}]", new Object[] { this.queueName, metaData.getReadFileNumber(), readpos, metaData.getWriteFileNumber(), metaData.getWritePosition()} );
			
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while updating meta in {0} queue readfilenumber {1} ,writefilenumber {2},readposition {3},writeposition{4}", new Object[] { this.queueName, metaData.getReadFileNumber(), metaData.getWriteFileNumber(), metaData.getReadPosition(), metaData.getWritePosition()});
			throw e;
		}
	}

	@Override
	public int getReadPosition() {
		return metaData.getReadPosition();
	}
	
	@Override
	public int getWritePosition() {
		return metaData.getWritePosition();
	}
	
	@Override
	public int sizeInt() {
		// No count is kept; this always reports 0.
		return 0;
	}
		
	@Override
	public boolean offer(byte[] uniqueKey, byte[] e) {
		lock.lock();
		try {
			// Null or empty messages are accepted without writing anything, and are not counted.
			if (e == null || e.length == 0) {
				return true;
			}
			writeStrAndBytes(uniqueKey, e);
			stats.incrementNumberOfMessagesOffered();
			stats.incrementMessageBytesOffered(e.length);
			
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while offering data into queue due to ", ex);
				return false;
			} finally {
			lock.unlock();
		}
		
		return true;
	}
	
	@Override
	public boolean offer(byte[] uniqueKey, byte[] e, ByteBuffer buffer) {
		lock.lock();
		try {
			if (e == null || e.length == 0) {
				return true;
			}
			// Captured before writing, because writing from the buffer can move its position.
			int bytesInBuffer = buffer.remaining();
			writeStrAndBytesAndBuffer(uniqueKey, e, buffer);
			stats.incrementNumberOfMessagesOffered();
			stats.incrementMessageBytesOffered(e.length+ bytesInBuffer);
			
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while offering data into queue due to ", ex);
				return false;
			} finally {
			lock.unlock();
		}
		
		return true;
	}
	
	@Override
	public boolean offer(ByteBuffer buffer) {
		lock.lock();
		try {
			if (buffer == null || buffer.remaining() == 0) {
				return true;
			}
			int bytesInBuffer = buffer.remaining();
			writeBuffer(buffer);
			stats.incrementNumberOfMessagesOffered();
			// The counted bytes exclude a 4-byte field and the new syslog UID prefix that the
			// buffer carries.
			stats.incrementMessageBytesOffered(bytesInBuffer- 4 - LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length);
			
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while offering data into queue due to ", ex);
				return false;
			} finally {
			lock.unlock();
		}
		
		return true;
	}
	

	/**
	 * The record fetched but not yet committed: [0] body size, [1] key string, [2] message bytes.
	 * Peek and poll reuse it until updateReadPosition clears it.
	 */
	private Object[] data = null;
	private long lastStatsPrint = 0;
	@Override
	public Object[] peek() throws Exception  {
			try {
				
				if (data == null || data.length == 0) {
					isEOF = false;
					data = readStrAndBytes();
				} 
				lastReadTime = DateUtil.getCurrentTimeMillis();
			} catch (Exception e) {
				// When the failing read file is the flushed write file, the read cursor jumps to
				// the flushed write point; otherwise the file is marked corrupt and reading
				// rotates past it.
				if(e instanceof FileNotFoundException) {
					LOGGER.log(Level.INFO, MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this));
				}
				
				LOGGER.log(Level.WARNING, "Exception while reading ", e);
				if (isCorruptionWithinFileNotFixed(metaData.getWriteFileNameForRead(), metaData.getWritePositionForRead())) {
					LOGGER.log(Level.SEVERE,"File Corrupted {0}", metaData.getReadFileName());
					MMapQueueUtil.markFileForDeletionOrCorruption(this,metaData.getReadFileName(),true);
					rotateReadFile();
				}
			}

		
		return data;
	}
	
	@Override
	public byte[] poll(String uniqueKey) throws Exception  {
		if(data == null || data.length == 0) {
			isEOF = false;
			data = readStrAndBytes();
		} 
		
		if(data == null || data.length == 0) {
			return null;
		}
		
		if(!uniqueKey.equalsIgnoreCase((String)data[1])) {

			LOGGER.log(Level.WARNING,"Unique Key Mismatch mmapQueue:{0}, lm:{1}", new Object[]{data[1], uniqueKey} );
			return null;

		}
		lastReadTime = DateUtil.getCurrentTimeMillis();
		return(byte[]) data[2]; 
	}
	
	@Override
	public String getUniqueKey() {
		if(data == null) {
			return null;
		} 
		return (String)data[1];
	}


	@Override
	public boolean isEmpty() {
		if(metaData.getReadFileNumber()>metaData.getWriteFileNumber())
		{
			return true;
		}
		if (metaData.getWriteFileNumber() == metaData.getReadFileNumber()) {
			return metaData.getReadPosition() >= metaData.getWritePosition();
		}
		return false;
	}

	/**
	 * Returns true when the read cursor has reached the flushed write point, or has passed it, in
	 * which case it is clamped back to that point. Either way the read cursor is persisted.
	 */
	private boolean isReadPositionOutOfBounds() throws Exception {
		if (metaData.getWriteFileNumberForRead() == metaData.getReadFileNumber()
				&& metaData.getReadPosition() == metaData.getWritePositionForRead() ) {
			updateReadMeta();
			return true;
		} else if (metaData.getReadFileNumber() > metaData.getWriteFileNumberForRead()
				|| (metaData.getWriteFileNameForRead().equals(metaData.getReadFileName())
						&& metaData.getReadPosition() > metaData.getWritePositionForRead())) {
			
			metaData.setReadPosition(metaData.getWritePositionForRead());
			metaData.setReadFileNumber(metaData.getWriteFileNumberForRead());
			
			updateReadMeta();
			return true; 
		}
		return false;
	}

	/**
	 * Tries to recover a damaged read position by walking records from the file start. Returns
	 * false when it moved the cursor to a usable point and true when the file should be retired.
	 */
	private boolean isCorruptioNotRestored() throws Exception {
		
		LOGGER.log(Level.WARNING,"Checking for file corruption for {0}, at position {1}  ReadFile :{2} Write File :{3} WritePos :{4}", new Object[]{this.getName(), this.getReadPosition(), metaData.getReadFileName(), metaData.getWriteFileNameForRead(),metaData.getWritePosition()});

		int tempWritePos = metaData.getWritePositionForRead();
		String tempFileName = metaData.getWriteFileNameForRead();

		int tempReadFilePos = 0;
		int prevReadFilePos = 0;
		// At position 0 there is no earlier record to fall back to, so only the same-file skip is
		// tried.
		if (tempReadFilePos == metaData.getReadPosition()) {
			LOGGER.log(Level.WARNING,"File Corrupted {0} Meta {1} " , new Object[]{metaData.getReadFileName(), MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this)});
			return isCorruptionWithinFileNotFixed(tempFileName, tempWritePos);
		} 

		// Walk the records from the start of the file up to the read position
		while (tempReadFilePos <= metaData.getReadPosition()) {
			try {
				Object[] obj = pageResourceForRead.getStringAndBytes(tempReadFilePos, metaData);
				if (obj == null || MMapQueueUtil.isKeyCorrupted(obj)) {
					
					LOGGER.log(Level.WARNING,"Corrupted key is {0}", new Object[] { obj[1] });
					LOGGER.log(Level.WARNING,"File Corrupted {0} Meta {1} " , new Object[]{metaData.getReadFileName(), MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this)});
					return isCorruptionWithinFileNotFixed(tempFileName, tempWritePos);
				}
				prevReadFilePos = tempReadFilePos;
				// Each record occupies its body size plus 8 header bytes. Example: bodies of 10
				// and 20 start at 0 and 18, and the next one starts at 46.
				tempReadFilePos += ((int) obj[0] + 8);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"File Corrupted {0} Meta {1} " , new Object[]{metaData.getReadFileName(), MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this)});
				return isCorruptionWithinFileNotFixed(tempFileName, tempWritePos);
			}

		}
		
		// The cursor lands on the start of the last record that began at or before the old read
		// position, e.g. 18 when the read position was 20 in the example above.
		metaData.setReadPosition(prevReadFilePos);
		updateReadMeta();
		return false;
	}

	/**
	 * Only when reading and writing share a file can the damage be skipped in place, by jumping to
	 * the write point; otherwise it returns true so the caller retires the file.
	 */
	private boolean isCorruptionWithinFileNotFixed(String writeFileName, int writepos) throws Exception {
		if (metaData.getReadFileNumber() == metaData.getWriteFileNumberForRead()) {

			LOGGER.log(Level.WARNING,"File Corrupted {0} Meta {1} " , new Object[]{metaData.getReadFileName(), MMapQueueUtil.getMetaStatsFromMetaFileAndInMemory(this)});
			// Example: write point 5000 and read position 1200 count 3800 bytes as lost.
			long bytesLost = writepos - metaData.getReadPosition();
			stats.incrementBytesLostInCorruption(bytesLost);
			LOGGER.log(Level.SEVERE,"File Corrupted : Read and Write File Same : Setting read pos to write pos Bytes lost {0}",  StringUtil.humanReadableByteCount(bytesLost));
			metaData.setReadPosition(writepos);
			updateReadMeta();
			return false;
		}
		return true;

	}

	@Override
	public long getLastReadTime() {
		return lastReadTime;
	}

	@Override
	public MMapQueueStats getStats() {
		return stats;
	}

	@Override
	public String toString() {
		return queueName;
	}

	@Override
	public boolean isQueueEOFReached() {
		if (isEOF) { // Read File is rotated
			return true;
		}
		// When read rotates, isEOF becomes true
		return (MMapQueueConstants.PAGE_SIZE-getReadPosition()) <= 4; // Indicates read file about to get rotated
	} 
	

	@Override
	public void flush(boolean forced) throws Exception {
		lock.lock();
		readLock.lock();
		try {
				if (pageResourceForWrite.isDirty() || forced) {
					pageResourceForWrite.flushPage();
					// Publishing the write cursor is what lets readers see the new records;
					// isReadPositionOutOfBounds and the read path compare against these published
					// values.
					metaData.updateWriteMetaForRead(metaData.getWriteFileNumber(), metaData.getWritePosition());
				}
		} finally {
			readLock.unlock();
			lock.unlock();
		}
	}

	@Override
	public int getStart() {
		return initWriteFileNumber;
	}

	@Override
	public int getSourcePort() {
		return sourcePort;
	}

	@Override
	public void setSourcePort(int port) {
		this.sourcePort = port;
	}
}
