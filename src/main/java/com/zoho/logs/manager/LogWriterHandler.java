package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.metrics.MMMetrics;
import com.zoho.logs.manager.queue.LogQueue;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the operation of writes.
 *
 */
public class LogWriterHandler {

	/*Get logger object.*/
	private static final Logger LOGGER = Logger.getLogger(LogWriterHandler.class.getName());

	/**
	 * Dispatches each log record to the started writers, tracks which are still live, and turns
	 * their results into a write status that drives queue commit and rotation.
	 */
	private LogManager logManager;

	/*List of log writers.*/
	//STEP 1: Initialize variables.
	private List<LogWriter> writers = null;
	/**
	 * Holds only writers whose start succeeded. It can therefore be shorter than writers, which
	 * also includes failed ones.
	 */
	private List<LogWriterRegistry> writerRegistryLst = new ArrayList<LogWriterRegistry>();

	private LogQueue queue;

	/**
	 * Starting at 0 makes the first updateLogFrequency call update stats immediately.
	 */
	private long lastFrequencyUpdatedTime = 0;

	/**
	 * This method is to initialize logwriterhandler properties.
	 * @param LogManager logManager This is the object, which contains metainformation of logmanager.
	 */
	public LogWriterHandler(LogManager logManager) {
		//STEP 1: Assign LogManager to local variable.
		this.logManager = logManager;
		//STEP 2: Get logqueue object from LogManager.
		this.queue = logManager.getLogManagerProperties().getQueue();
	}

	/**
	 * This method returns the configured writers list.
	 * @return List <LogWriter>
	 */
	public List<LogWriter> getLogWriters() {
		return writers;
	}

	/**
	 * This variable is used to store writer status.
	 */
	private volatile boolean stopWriting = false;

	/**
	 * Only sets the flag; writers are expected to poll isStopWriting.
	 */
	void stopWriting() {
		stopWriting = true;
	}

	/**
	 * Return true, if the writers are supposed to stop writing.
     */
	public boolean isStopWriting(){
		return stopWriting;
	}

	/**
	 * This method is to start all single/multiple configured logwriters and put it to writer registry.
	 */
	void startWriter() throws Exception {
		
		//STEP 1: Validate the writers to get from logmanager property object and assign it local instance variable.
		writers = logManager.getLogManagerProperties().getWritersList();

		//STEP 2: Validate writers is initialized or not. If not, then get writers from using logwriterandreaderfactory.
		if(writers == null) {
			// Writers are normally instantiated beforehand in the manager properties; this is the
			// fallback when they were not.
			LOGGER.log(Level.WARNING,"Instantiated LogWriters are not available, so instantiating now");
			writers = LogWriterAndReaderFactory.getWriters(logManager);
		}

		//STEP 2: Validate the configured writers size, if multiple writers are configured, then set it to multiple otherwise set it single.
		String writerType = writers.size() == 1 ? "Single" : "Multiple";
		//STEP 3: Let the administrator know the number of writers configured for his/her log manager
		LOGGER.log(Level.INFO, "Log Type {0}. {1} Writer(s) Configured for {2}", new Object[]{logManager.getLogType(),
				writerType, logManager.getLogHeaderConf().getUniqueKey()});

		/*
		 * Start writers processes.
		 */
		//STEP 4: Start the each writer individually.
		for (LogWriter logWriter : writers) {
			//STEP 4.1: Create writer registry based on logwriter.
			LogWriterRegistry logWriterRegistry = new LogWriterRegistry(logWriter);
			// A failure in one writer does not stop the others. A failed writer is never added to
			// writerRegistryLst.
			try {
				//STEP 4.2: Validate the uniquekey and start the log writer thread.
				LOGGER.log(Level.INFO, "Writer Thread to be started is {0}", logWriter.getUniqueKey());
				LogWriterHandlerUtil.startWriter(this, logWriterRegistry);
				//STEP 4.3: Once the writer starting process is completed, then add writer registry to writer registry list.
				writerRegistryLst.add(logWriterRegistry);
				//STEP 4.4: Finally the all concern writer has been added to writerregistry, so added it to writerregistrylist.
				LOGGER.log(Level.INFO, "Writer to be added in WriterMap is {0}", logWriter.getUniqueKey());
			} catch (Exception e) {
				//STEP 4.4: If any exception occurred during the writer start process, it will be log it and close the failed logwriter and continue with the other writers.
				
				//STEP 4.4.1: Get writer unique id and print it.
				String uniqueKey = null;
				if(logWriter!=null) {
					uniqueKey = logWriter.getUniqueKey();
				}
				// uniqueKey stays null only when the list held a null writer.
				LOGGER.log(Level.SEVERE, "StartWriter Thread not opened for "+ uniqueKey +" due to",e);
				try {
					//STEP 4.4.2: Close the logmanager and respective failed writers.
					logManager.stopLogManager(logWriterRegistry);
					logWriter.close();
				}catch(Exception ex) {
					//STEP 4.4.3: If any issue while closing the process it will be log here and continue with next logwriter.
					LOGGER.log(Level.SEVERE, "LogWriter Close Exception for "+ uniqueKey +" due to",ex);
				}
			}
		}
		// The count can be lower than the number of configured writers when some failed to start.
		LOGGER.log(Level.INFO, "WriterRegistryLst contains {0} writers for {1}", new Object[] {writerRegistryLst.size(), logManager.getLogHeaderConf().getUniqueKey()});
	}

	/**
	 * This method is to write the log data to the corresponding writer with uniquekey.
	 * Based on configured writer, it should get writerregistry from writerregistrylist.
	 * @param uniqueKey This is the key of LogWriter, where we have to write the data.
	 * @param logData This is the actual logs.
	 * @throws Exception If any io exception occur during write operation, it will be thrown to the method that called it.
	 */
	public void log(byte[] uniqueKey, byte[] logData) throws Exception {

		//STEP 1: Based on writer registry list , we will get single writer and log it using uniquekey.
		for(LogWriterRegistry writerReg: writerRegistryLst) {
			//STEP 1.1: Once the writer is closed, get the next writer to write it.
			if(writerReg.isClosed()) {
				// Closed writers are skipped, so a record goes only to live writers.
				continue;
			}
			//STEP 1.2: Hand the log data to this writer's registry.
			LogWriterHandlerUtil.log(logData, uniqueKey, writerReg);
			
			// Metric failures are caught here so they never interrupt logging. Queues whose name
			// starts with "-" are excluded from metrics.
			try {
				if(ServerIdentifier.isMultiMaster() && CommonMMOrServerConf.confObj.isMMMetricsEnabled()
						&& queue!=null && !queue.getName().startsWith("-")) {
					MMMetrics.markMeter(writerReg.getLogWriter().getLogManager().getLogHeaderConf().getOrgID(), writerReg.getLogWriter().getLogManager().getLogHeaderConf().getServiceName(),
							writerReg.getLogWriter().getLogManager().getLogType(), 4, new JSONObject(logData).optLong("_zl_received_time"));
				}
			}catch (JSONException e) {
				//This will come for non JSON inputs
				if(logManager.getLogHeaderConf().getLogType().equals("access")) {
					// The raw payload is logged only for the "access" log type, to limit log
					// volume.
					LOGGER.log(Level.INFO, "Exception while marking MM log flow metrics for {0}", new Object[] {new String(logData)});
				}
			}catch (Exception e) {
				//For all other exceptions other than JSONException
				LOGGER.log(Level.INFO, "Exception is", e);
				LOGGER.log(Level.FINE, "Failed message is {0} ", new String(logData));
			}

			// Called once per live writer, but throttled by the stats frequency.
			updateLogFrequency();


			//This is added to check whether the queue is mmap type
			if(!writerReg.getLogWriter().getLogManager().isLBQueue()) {
				/* This is the MMAP queue. So no other writers should be there. If any, ignore them and break this loop) */
				LOGGER.log(Level.FINER, "MMAP Queue has been enabled. Hence going to log in only one writer's queue.");
				// An MMAP queue feeds a single writer, so after the first live writer is handled
				// the rest are ignored.
				break;
			}
		}
	}

	/**
	 * This method is to write the log data to the writers configured for the LogManager and return the write status.
	 * logData - If it is NULL, then it will perform commit operation, else it will write the data to configured writer
	 * @param logData This is the actual logs.
	 * @throws Exception
	 */
	public int write(byte[] logData) throws Exception {

		//STEP 1: Initialize commit variable to store commit operation information and writer count.
		int totalLiveWriters = 0;		//STEP 2: Validate the logdata is NULL, if so, then perform commit operation like update queue meta and if necessary, perform rotate operation.
		// A null logData means commit rather than data; the pre-commit step must run before
		// writers process it.
		if (logData == null) {
			preWriteCommitCheck();
		}
		//STEP 3: Once the validation has done, then follow the below steps
		//STEP 3.1: Based on writer registry list , we will get single writer and write through it.
		for (LogWriterRegistry writerReg : writerRegistryLst) {
			try {
				//STEP 3.2: Once the writer is closed, get the next writer to write it.
				if (writerReg.isClosed()) {
					continue;
				}
				//STEP 3.3: If not closed, then proceed with writing operation.
				try {
					// Records the data per writer so it can be retried. Failures here are ignored
					// on purpose, so the write itself still proceeds.
					writerReg.setFailedLogData(logData);
				} catch (Exception e) {}
				//STEP 3.4: Count the live writer and run its write processor.
				totalLiveWriters++;
				// The live count was already incremented, so a writer that throws here still
				// counts as live for the status.
				LogWriterProcessor writerProcessor = writerReg.getLogWriterProcessor();
				writerProcessor.write();
			} catch (Exception e) {
				//STEP 3.5: If any exception occurred while perform writer operation, then validate the existing closed logwriters with configured writers.
				//STEP 3.5.1: If closed writer is equal to configured writer, then throw the catched exception.
				if (getFailedWriterSize() == writerRegistryLst.size()) {
					// Rethrown only when the closed registries equal the number of started
					// writers; otherwise one failure is tolerated.
					LOGGER.log(Level.SEVERE, "All the log writers has been failed. Hence throwing an exception.", e);
					throw e;
				}
				if(e instanceof LogException) {
					//STEP 3.5.2: If the log manager is closed or the queue meta is reset, then throw this exception.
					ErrorCode errCode = ((LogException)e).getErrorCode();
					// A closed manager or a queue meta reset is always propagated, even if other
					// writers are live.
					if(errCode.equals(LogManagerException.LogManagerErrorCodes.LOG_MANAGER_CLOSED)||errCode.equals(LogManagerException.LogManagerErrorCodes.RESET_QUEUE_META)) {
						throw e;
					}
				}
				// Any other failure is logged and the loop continues with the next writer.
				LOGGER.log(Level.SEVERE, "All the log writers has been failed. Hence throwing an exception.", e);

			}
		}
		//STEP 4: After successful writing operation, then get the status code.
		//STEP 4.1: get the status based on the total live logwriter count.
		
		int writtenStatus = logManager.getLogWriterHandler().getWriteStatus(totalLiveWriters);

		//STEP 5: Validate the logdata is NULL, if so, then perform commit operation like update queue meta and if necessary, perform rotate operation.
		
		
		if (logData == null) {
			// The commit outcome depends on the status computed from this pass.
			postWriteCommitCheck(writtenStatus);
		}
		//STEP 6: Return the write status.
		return writtenStatus;
	}

	/**
	 * Before a commit, only the file meta of the queue is updated when the write status is 2.
	 * @throws Exception
	 */
	private void preWriteCommitCheck() throws Exception {
		//STEP 1: Validate queue is null, if so, return it.
		if (queue == null) {
			return;
		}
		//STEP 2: Get write status, if it is 2, then update the file meta in queue.
		int status = getWriteStatus();
		// Status 2 comes from getStatusForMMAPLM when every live writer reports the doubled value.
		if (status == 2) {
			LOGGER.log(Level.INFO, "KFDFS Secondary Writer Close in Retry. Hence updating file meta only");
			// Per the existing comment, this operation updates only the file meta before the
			// commit.
			queue.processQueueOperation(1);
		}
	}

	/**
	 * After the write, update queue meta and, if the queue reached EOF, rotate.
	 * @param writtenStatus
	 * @throws Exception
	 */
	private void postWriteCommitCheck(int writtenStatus) throws Exception {
		//STEP 1: Validate queue is null, if so, return it.
		if (queue == null) {
			return;
		}
		//STEP 2: Unless the status is 2 or the queue reached EOF, update only inmemory values in queue for status 1.
		if (writtenStatus != 2) {
			// EOF is checked here and again below, so the rotate branch runs only on the
			// fall-through path.
			if (!queue.isQueueEOFReached()) {
				if (writtenStatus == 1) {
					queue.processQueueOperation(2);
					LOGGER.log(Level.FINER, "Queue not commited. Inmemory meta updated");
				}
				return;
			}
		}

		//STEP 2.1: If the queue has reached EOF, then perform rotate operation.
		if (queue.isQueueEOFReached()) {
			//STEP 2.1.1: Perform rotate operation.
			logManager.rotate();
		}
		// Rotation, if needed, happens before the full meta update.
		LOGGER.log(Level.FINER, "Queue update all meta.");
		queue.processQueueOperation(3);
	}

	/**
	 * This method computes the write status from the live writer count and the reported write status.
	 */
	private int getStatus(int totLiveWriters, int totLiveWriterStatus) {
		
		// No live writers and no reported status gives 0 without consulting the queue type.
		if(totLiveWriters == 0 && totLiveWriterStatus == 0) {
			return 0;
		}
		/*For LB queue, all live writers have to report success.*/
		if(logManager.isLBQueue()) {
			// The LB queue needs an exact match. With 2 live writers, a status of 2 gives 1 and a
			// status of 1 gives 0.
			return totLiveWriters == totLiveWriterStatus ? 1 : 0;
		}else {
			return getStatusForMMAPLM(totLiveWriters, totLiveWriterStatus);
		}
	}

	private static int getStatusForMMAPLM(int totLiveWriters, int totLiveWriterStatus) {
		// With 3 live writers, a status of 6 gives 2, 3 to 5 gives 1, and below 3 gives 0. With 0
		// live writers, any positive status gives 1.
		if(totLiveWriterStatus==(2*totLiveWriters)) {
			return 2;
		}else if(totLiveWriterStatus >= totLiveWriters) {
			return 1;
		}
		return 0;
	}

	private void updateLogFrequency() {
		//STEP 1: Skip unless the stats frequency time has elapsed since the last update.

		long frequencyTimeDiff = DateUtil.getCurrentTimeMillis() - lastFrequencyUpdatedTime;
		// Throttles stats updates to at most one per stats frequency interval.
		if (frequencyTimeDiff < LogManagerHelper.getStatsFrequencyTime()) {
			return;
		}

		//STEP 2: Store the current millisecond as the last frequency updation time.
		long fromTime = lastFrequencyUpdatedTime;
		lastFrequencyUpdatedTime = DateUtil.getCurrentTimeMillis();

		try {
			//STEP 2.1: Call updatestats method in logfrequencyhandler to update log frequency details.
			LogManagerHelper.getLogFrequencyHandler().updateStats(logManager, fromTime, lastFrequencyUpdatedTime);
		} catch (Exception e) {
			//STEP 3: If any exception occurs while updating the stats, log it.
			LOGGER.log(Level.INFO, "Exception while updating logs frequency for " + logManager.getLogHeaderConf().getUniqueKey() + " due to ", e);
		}
	}

	/**
	 * This method is used to  return list of instatiated log writers configured under current LogManager
	 * @return
	 */
	public List<LogWriterRegistry> getLogWriterRegistryList() {
		//STEP 1: Return writer registry list.
		return writerRegistryLst;
	}

	/**
	 * This method returns the log writers which have closed.
	 * @return int
	 */
	public int getFailedWriterSize() {

		//STEP 1: Initialize local variable to calculate the closed writer details.
		int count = 0;
		//STEP 2: Check log writer is closed, if closed then increment the value.
		for(LogWriterRegistry writerReg: writerRegistryLst) {
			// Counts closed registries; writers that never started are not in the list and are not
			// counted.
			if(writerReg.isClosed()) {
				count++;
			}
		}
		//STEP 3: Return closed writer count.
		return count;
	}

	/**
	 * This method is to rotate every live log writer that does not report rotate support.
	 */
	public void rotate() {
		//STEP 1: validate and rotate all configured logwriters.
		//STEP 1.1: get each log writer using writerregistry list.
		for (LogWriterRegistry writerReg : writerRegistryLst) {
			// A failure is logged so the remaining writers still get rotated.
			try {
				//STEP 1.2: this condition is to validate rotate support and whether current writer has already closed or not.
				if (!writerReg.getLogWriter().isRotateSupported() && !writerReg.isClosed()) {
					//STEP 1.3: This is to call rotate method, if current log writer is not closed.
					writerReg.getLogWriter().rotate();
				}
			} catch (Exception e) {
				//STEP 1.4: catch the exception if rotate method thrown it and log it and proceed with other logwriters.
				LOGGER.log(Level.SEVERE, "Unable to perform rotate operation", e);
			}
		}
	}

	/**
	 * This method is used to return the written status based on the live writers.
	 * @return
	 */
	public int getWriteStatus() {
		//STEP 1: Ge total live writer from logwriter list.
		int totalLiveWriters = getTotalLiveWriters();
		//STEP 2: return the write status based on liver writers count.
		return getWriteStatus(totalLiveWriters);
	}

	/**
	 * This method to return the written status, based on the write status held in logmanager properties.
	 * @param totalLiveWriters
	 * @return
	 */
	private int getWriteStatus(int totalLiveWriters) {
		// The status value is kept in the manager properties, not computed from the writers.
		int writeStatus = logManager.getLogManagerProperties().getWriteStatus();
		return getStatus(totalLiveWriters, writeStatus);
	}

	/**
	 * Counts only started registries that are not closed.
	 */
	private int getTotalLiveWriters() {
		int total = 0;
		for (LogWriterRegistry writerReg : writerRegistryLst) {
			if (writerReg.isClosed()) {
				continue;
			}
			total++;
		}
		return total;
	}
}
