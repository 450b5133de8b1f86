/*
 * Sends log entries to Kafka through a MessageReceiver obtained lazily from KafkaConfUtil. Each
 * entry is tagged with a MessageKey built from the org, log type and service ids in the header
 * configuration. init builds the key at construction. open and writeHeader ping, which fetches the
 * receiver and checks that Kafka configuration exists. write validates each entry and delegates to
 * sendData. rotate records the rotation time and re-resolves ids that were still -1. Status codes
 * returned by the receiver go through getStatus.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.util.LogSource;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.kafka.KafkaConfUtil;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.manager.kafka.MessageReceiver;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaWriter extends LogWriter {

	private static final Logger LOGGER = Logger.getLogger(KafkaWriter.class.getName());

	protected String keystr;
	protected String orgID;
	protected String serviceName;
	protected long logTypeID;
	protected int messageFormat;
	protected MessageKey key;
	/**
	 * Stays null until KafkaConfUtil supplies a receiver. While it is null, write returns 0 and
	 * rotate returns 4.
	 */
	protected MessageReceiver msgReceiver = null;
	/**
	 * A value of -1 marks an unresolved id. updateServiceIDIfNegative retries the lookup on open
	 * and rotate.
	 */
	protected long serviceId = -1;


	public KafkaWriter(final LogManager logManager, final WriterConf writerConf) throws Exception {
		super(logManager, writerConf);
		init();
	}

	protected void init() throws Exception {
		
		keystr = logManager.getLogHeaderConf().getUniqueKey();

		serviceName = logManager.getLogHeaderConf().getServiceName();

		orgID = logManager.getLogHeaderConf().getOrgId();
		logTypeID = CommonMMOrServerConf.confObj.getLogTypeID(orgID, logManager.getLogHeaderConf().getLogType());

		FormatAPI.FORMAT logFormat = logManager.getLogHeaderConf().getLogFormat();
		// Falls back to the MIXED format when the header has none. The format type is later
		// narrowed to short inside the key.
		messageFormat = logFormat == null ? (int)FormatAPI.FORMAT.MIXED.getFormatType() : (int) logFormat.getFormatType();

		serviceId = CommonMMOrServerConf.confObj.getServiceID(orgID, serviceName);
		// The key captures the ids as they are now. If either id is -1, the key is rebuilt once
		// both ids resolve.
		key = new MessageKey(Long.parseLong(orgID), logTypeID,
				(short) messageFormat,
				(short) LogSource.MM_TCP.getNumber(), serviceId, logManager.getLogHeaderConf().getAccount(),
				logManager.getLogHeaderConf().getAppIpAddress(), null);

		LOGGER.log(Level.INFO,"KafkaWriter Initialized for {0} with key {1}.", new Object[] { keystr, key });
	}

	@Override
	public void writeHeader(final byte[] data) throws Exception {
		ping();
	}

	private void ping() throws Exception {

		if (msgReceiver == null) {
			msgReceiver = KafkaConfUtil.getMessageReceiver();
		}

		if (msgReceiver == null) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED,
					"Kafka Message Handler Not Initialised" + logManager.getLogHeaderConf().getUniqueKey());
		} else {
			try {
				if(!CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {	
					throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_CONF_NOT_AVAILABLE,
							"Kafka Configuration Not available");
				}
				msgReceiver.ping(this, key);
			} catch (Exception e) {
				// A LogException is rethrown as it is. Any other failure is logged and replaced by
				// KAFKA_WRITER_PING_FAILED.
				if (e instanceof LogException) {
					throw e;
				}
				LOGGER.log(Level.SEVERE, "KafkaWriter ping failed due to,", e);
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_WRITER_PING_FAILED,
						"Kafka Writer ping failed for " + logManager.getLogHeaderConf().getUniqueKey());
			}
		}
	}

	@Override
	public boolean isRotateSupported() {
		return true;
	}

	@Override
	public boolean isRetrySupported() {
		return true;
	}
	
	@Override
	public int rotate() throws Exception {
		
		if (msgReceiver == null) {
			return 4;
		}

		// Changes the shared static ServiceConfigurations flags only when the service has no
		// forwarding type, no forwarding-type rotation is pending and the last rotation has
		// completed.
		if(ServiceConfigurations.getMessageForwardingType(serviceName) == null && !ServiceConfigurations.isMessageForwardingTypeRotationNeeded() && ServiceConfigurations.isRotationCompleted()) {
			LOGGER.log(Level.INFO, "Rotation enabled");
			ServiceConfigurations.setMessageForwardingTypeRotationNeeded(true);
			ServiceConfigurations.setRoatationCompleted(false);
		}
		
		updateServiceIDIfNegative();
		
		// The rotation time is set before ping, so it advances even when ping throws.
		setLastRotatedTime(StartEndTime.getCurrentMinuteStartTime());
		
		ping();
		
		return getStatus(msgReceiver.rotate());
	}

	private void updateServiceIDIfNegative() {
		// Both ids are re-fetched if either is unresolved. Exceptions are swallowed so that the
		// lookup is simply tried again on the next open or rotate.
		if (serviceId == -1 || logTypeID == -1) {
			try {
				serviceId = CommonMMOrServerConf.confObj.getServiceID(orgID, serviceName);
				logTypeID = CommonMMOrServerConf.confObj.getLogTypeID(orgID,
						logManager.getLogHeaderConf().getLogType());
				if(serviceId != -1 && logTypeID != -1) {
					key = new MessageKey(Long.parseLong(orgID), logTypeID,
							(short) messageFormat,
							(short) LogSource.MM_TCP.getNumber(), serviceId, logManager.getLogHeaderConf().getAccount(),
							logManager.getLogHeaderConf().getAppIpAddress(), null);
				}
			} catch (Exception e) {}
		}
	}
	
	public void open() throws Exception {
		// openComplete is set before the receiver check, so the writer reports itself as opened
		// even if this method then throws.
		openComplete = true;
		if (msgReceiver == null) {
			msgReceiver = KafkaConfUtil.getMessageReceiver();
			// The ping runs only when there was no receiver on entry.
			ping();
		}
		
		if (msgReceiver == null) {
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED,
					"Kafka Message Handler Not Initialised" + logManager.getLogHeaderConf().getUniqueKey());
		}

		updateServiceIDIfNegative();
	}

	protected boolean isReadyForSend() {
		return msgReceiver !=null;
	}

	protected boolean isValid(byte[] entry) {
		if (entry == null || entry.length == 0) {
			return false;
		} else {
			// 1572864 bytes is 1.5 * 1024 * 1024, matching the 1.5MB in the log message.
			if (entry.length > 1572864) {
				LOGGER.log(Level.INFO,"Discarding a log as its more than 1.5MB for {0}.", keystr);
				return false;
			}
		}
		return true;
	}

	@Override
	public int write(final byte[] entry) throws Exception {

		if (!isReadyForSend()) {
			// Returns 0 when there is no receiver and 1 for an empty or oversized entry.
			return 0;
		}
		if(!isValid(entry)) {
			return 1;
		}

		return sendData(orgID,serviceId,logTypeID,key,entry, false);
	}

	protected int sendData(String orgID, long serviceId, long logTypeID, MessageKey key, byte[] entry,boolean isSyslog) throws Exception {
		try {
			return getStatus(msgReceiver.processData(this, key, entry, null, isSyslog));
		} catch (Exception e) {
			// An invalid service name and an InvocationTargetException are logged and answered
			// with 1. The invalid-name message is throttled per minute and keyed by the key's IP.
			// Any other exception becomes KAFKA_SEND_FAILURE.
			if (e instanceof LogException && ((LogException) e).getErrorCode()
					.equals(LogManagerException.LogManagerErrorCodes.INVALID_SERVICE_NAME)) {
				LoggerUtil.logPerMinute(LOGGER, Level.INFO,
						"Invalid service/LogType name from message " + new String(entry) + " ServiceName: ",
						key.getIP());
			} else if (e instanceof InvocationTargetException) {
				LOGGER.log(Level.INFO, "Exception while sending data to kafka for OrgID:" + orgID + "ServiCEID"
						+ serviceId + "LogType" + logTypeID + "Message" + new String(entry), e);
			} else {
				LOGGER.log(Level.INFO, "exception is ", e);
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.KAFKA_SEND_FAILURE, "Unable to send to Kafka");
			}
			return 1;
		}
	}
	
	@Override
	public void close() throws Exception {
		if(msgReceiver == null) {
			return;
		}
		
		msgReceiver.close();
	}

	@Override
	public void flush() {}
	
	private int getStatus(int result) {
		// A result of 2 becomes 1 for an LB queue, which lines up with getWriteSuccessStatus
		// reporting 1 for LB queues and 2 otherwise.
		if (result == 2 && logManager.isLBQueue())
			return 1;
		return result;
	}
}
