/*
 * Base class for all writers. It holds the LogManager and WriterConf, plus retry state, secondary
 * writers and rotation timing. writeLogData is the entry point: on first use it opens the writer
 * and writes the formatted first record, then hands each entry to the subclass's write. An
 * INVALID_SERVICE_NAME error during that first step switches the writer into discard mode, where
 * entries are dropped but reported as successful and rotation is never requested. open aligns
 * lastRotatedTime to the configured day, hour or minute boundary, and isRotationNeeded compares
 * elapsed time against the rotate interval.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.LogWriterHandlerUtil;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.util.ServerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LogWriter {

	private static final Logger LOGGER = Logger.getLogger(LogWriterHandlerUtil.class.getName());

	protected static final int DEFAULT_BUFFER_SIZE = 2 * 1024 * 1024;
	protected static final int DEFAULT_BUFFER_THRESHOLD = 2 * 1024;

	
	protected boolean rotating = false;
	
	private boolean isRetrying = false;
	private byte[] dummyPacket = ByteUtil.DUMMY_BYTE;
	
	private List<LogWriter> secondaryLogWriters = new ArrayList<LogWriter>();
	private LogDataFormatter dataFormatter;
	
	private boolean isMessageDiscardNeeded =false;
	protected boolean isHeaderWritten = false;
	/**
	 * Starts at construction time. open may realign it to a rotation boundary.
	 */
	protected long lastRotatedTime = DateUtil.getCurrentTimeMillis();
	protected String uniqueKey = null;
	protected LogManager logManager;
	protected WriterConf writerConf;

	protected boolean openComplete = false; // set once open() has finished
	
	protected LogWriterRegistry registry = null;
	public LogWriter(final LogManager logManager, final WriterConf writerConf) {
		this.logManager = logManager;
		this.writerConf = writerConf;
	}

	public boolean isRotationNeeded() throws Exception {
		// A writer in discard mode never asks to rotate.
		if(isMessageDiscardNeeded){
			return false;
		}
		
		long currentTime = DateUtil.getCurrentTimeMillis();
		
		long lastRotatedTime = getLastRotatedTime();
		long rotateTimeDiff = currentTime-lastRotatedTime;
		// The comparison is strict. With a 60000 ms interval, a difference of 60000 does not
		// rotate, while a difference of 60001 does.
		boolean isTimeToRotate = LogManagerUtil.getRotateTimeInMillis(this) < rotateTimeDiff;
		
		return isTimeToRotate;
	}
	public void setRetryStatus(final boolean retryStatus){
		this.isRetrying = retryStatus;
	}
	
	public boolean getRetryStatus(){
		return isRetrying;
	}
	
	public void setDataFormatter(LogDataFormatter dataFormatter) {
		this.dataFormatter = dataFormatter;
	}
	
	public LogDataFormatter getDataFormatter() {
		return dataFormatter;
	}
	
	public LogManager getLogManager() {
		return logManager;
	}

	public WriterConf getWriterConf() {
		return writerConf;
	}

	public FileWriterConf getFileWriterConf(){
		// The cast throws ClassCastException when the conf is of another type. The same applies to
		// the next two getters.
		return ((FileWriterConf)writerConf);
	}

	public SocketWriterConf getSocketWriterConf(){
		return ((SocketWriterConf)writerConf);
	}

	public SimulatorSysLogWriterConf getSysLogWriterConf(){
		return ((SimulatorSysLogWriterConf)writerConf);
	}

	/**
	 * Writers that do not override this return 4, the same code KafkaWriter returns when it has no
	 * receiver.
	 */
	public int rotate() throws Exception {
		return 4;
	}
	
	public static byte[] getBytes(final Object data) {
		byte logdata[];
		if (data instanceof byte[]) {
			logdata = (byte[]) data;
		} else {
			// Non-byte data is encoded with the platform default charset.
			logdata = String.valueOf(data).getBytes();
		}
		return logdata;
	}

	public static String getString(final Object data) {
		if (data instanceof byte[]) {
			return new String((byte[]) data);
		} else {
			return String.valueOf(data);
		}
	}

	public byte[] getFirstLogRecord() throws Exception{
		if(writerConf.isTestWriter()){
			return getCustomFirstLogRecord();
		}else{
			return logManager.getLogHeaderConf().getFirstLogRecord();
		}
	}

	private byte[] getCustomFirstLogRecord() throws Exception{
		// A new header conf is built from the JSON, so the test org id does not change the
		// manager's shared header conf.
		LogHeaderConf modifiedHeaderConf = new LogHeaderConf(logManager.getLogHeaderConf().getHeaderJson());
		modifiedHeaderConf.setOrgId(ServerUtil.getTestGridOrgID());
		return modifiedHeaderConf.getFirstLogRecord();
	}
	
	public void writeHeader(final byte[] entry) throws Exception {

		// By default the header is written like an ordinary entry.
		write(entry);
	}

	public String getName() {
		return StringUtil.getLastPart(getClass().getName(), ".");
	}

	public String getUniqueKey() {
		if(uniqueKey==null){
			// Cached after the first call. The value is the simple class name plus "_" plus the
			// header's unique key, for example "KafkaWriter_" followed by that key.
			uniqueKey = getName() + "_" + getLogManager().getLogHeaderConf().getUniqueKey();
		}
		return uniqueKey;
	}
	
	public void removeCleanupLogs() {
	}
	
	public boolean isRetrySupported() {
		return false;
	}

	public void addSecondaryLogWriter(LogWriter logWriter){
		secondaryLogWriters.add(logWriter);
	}

	public int getSecondaryWritersCount(){
		return secondaryLogWriters.size();
	}
	
	public LogWriter getSecondLogWriterByIndex(int index){
		return secondaryLogWriters.get(index);
	}

	public boolean isDummyPacketToBeSend(){
		return false;
	}
	
	public void setLastRotatedTime(long lastRotatedTime) {
		this.lastRotatedTime = lastRotatedTime;
	}
	
	public long getLastRotatedTime() {
		return lastRotatedTime;
	}
	
	public abstract boolean isRotateSupported();
	
	public int writeLogData(byte[] entry, String uniqKey) throws Exception {
		// Only the first call opens the writer and writes the header. INVALID_SERVICE_NAME turns
		// on discard mode permanently and marks the header written so that open is not retried.
		// Any other exception propagates and leaves the header unwritten, so the next call tries
		// again.
		if(!isHeaderWritten()){
			try{
				open();
				writeHeader();
			} catch(LogException e){
				if(e.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_SERVICE_NAME)){
					isMessageDiscardNeeded = true;
					setHeaderWritten(true);
				} else {
					throw e;
				}
			}
		}

		if(isMessageDiscardNeeded) {
			LoggerUtil.logPerMinute(LOGGER, Level.INFO, "message discarded for "+logManager.getLogHeaderConf().getUniqueKey(), logManager.getLogHeaderConf().getUniqueKey());
			// Discarded entries are reported as written so that they are not retried.
			return getWriteSuccessStatus();
		}
		
		return write(entry, uniqKey);
	}
	
	/**
	 * Subclasses can override this to use uniqKey. The default ignores it.
	 */
	protected int write(byte[] entry, String uniqKey) throws Exception {
		return write(entry);
	}
	
	public abstract int write(byte[] entry) throws Exception;
	
	public abstract void close() throws Exception;

	public abstract void flush() throws Exception;
	
	public void close(Exception e) throws Exception {
		close();
	}

	public void open() throws Exception {
		if(getWriterConf().isDayRotation()) {
			// Day rotation is aligned to the start of the current day.
			lastRotatedTime = StartEndTime.getDayStartTime();
		}else if(getWriterConf().isHourRotation()){
			int currentHour = DateUtil.getCurrentHourOnly();
			lastRotatedTime = getFirstRotationTime(currentHour);
		} else if(getWriterConf().isMinuteRotation()) {
			int currentMin = DateUtil.getCurrentMinuteOnly();
			lastRotatedTime = getFirstRotationTime(currentMin);
		}
		
		openComplete = true;
	}
	
	public void open(final boolean rename) throws Exception {
		open();
	}
	
	private long getFirstRotationTime(int time) {
		
		long rotationTime = 0l;
		// rem is how far the current hour or minute lies past the last multiple of the rotate
		// interval. With a 6-hour interval at 14:xx, rem is 2 and the result is 14:00 minus 2
		// hours, which is 12:00.
		int rem = time % writerConf.getRotateTime();
		
		if (getWriterConf().isHourRotation()) {
			long hourStartTime = StartEndTime.getCurrentHourStartTime();
			if(rem == 0) {
				rotationTime = hourStartTime;
			} else {
				rotationTime = hourStartTime - (rem * 60 * 60 * 1000l);
			}
		} else if(getWriterConf().isMinuteRotation()) {
			long minStartTime = StartEndTime.getCurrentMinuteStartTime();
			if(rem == 0) {
				rotationTime = minStartTime;
			} else {
				rotationTime = minStartTime - (rem * 60 * 1000l);
			}
		}
		
		// Stays 0 when neither hour nor minute rotation is configured.
		return rotationTime;
	}
	
	public byte[] getDummyPacket(){
		return this.dummyPacket;
	}
	
	public void writeHeader() throws Exception {
		byte[] firstRecord = getFirstLogRecord();
		firstRecord = LogManager.formatData(this,firstRecord, true);
		// Cleared before writing, so an exception from writeHeader(byte[]) leaves the header
		// unwritten.
		isHeaderWritten = false;
		writeHeader(firstRecord);
		setHeaderWritten(true);
	}

	public boolean isHeaderWritten() {
		return isHeaderWritten;
	}

	public void setHeaderWritten(boolean isHeaderWritten) {
		this.isHeaderWritten = isHeaderWritten;
	}
	
	public int getWriteSuccessStatus() {
		// Returns 1 for an LB queue and 2 otherwise.
		if (logManager.isLBQueue())
			return 1;
		return 2;
	}

	public boolean isWriterOpened() {
		return openComplete;
	}
	
	public void setRegistry(LogWriterRegistry registry){
		this.registry = registry;
	}
	
	public void addFailedData(byte[] logData){
		// Without a registry, failed data is dropped silently.
		if(registry !=null){
			this.registry.setFailedLogData(logData);
		}
	}
}
