/*
 * Forwards log messages to Kafka through a producer looked up from the shared configuration by
 * this handler's identifier. processData first checks whether the configuration needs a producer
 * at all, then validates the key. A key with service or log type of -1 raises an exception.
 * Non-JSON, non-syslog messages whose log type equals the org's "gc" type are skipped with status
 * 1. Other messages get a topic and partition and are sent, after which metrics are marked and a
 * status of 2 is counted. ping reuses the same path with a dummy payload, while rotate and close
 * flush the producer.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.metrics.MessageMetrics;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogMessageKafkaHandler implements MessageReceiver{
	private static final Logger LOGGER = Logger.getLogger(LogMessageKafkaHandler.class.getName());
	private String uniqueIdentifier;
	/**
	 * Counts sends that returned status 2, excluding pings; the counter is never read or reset
	 * here.
	 */
	private int sentCount = 0;
	
	public LogMessageKafkaHandler(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
		LOGGER.log(Level.FINE,"Forwarding messages via kafkaProducer for {0}", uniqueIdentifier);
	}
	
	private LogKafkaProducer<MessageKey, byte[]> getProducer() throws Exception {
		return  getProducer(uniqueIdentifier);
	}
		
	/**
	 * The producer is fetched from the configuration on every call rather than held, so rotate and
	 * close each look it up twice.
	 */
	private LogKafkaProducer<MessageKey, byte[]> getProducer(String uk) throws Exception {
		return CommonMMOrServerConf.confObj.getProducer(uk);
	}
	
	@Override
	public int processData(LogWriter writer, MessageKey key,  byte[] messageBytes, TopicPartition topicPartition, boolean isSyslog) throws Exception {
		// When the configuration says no producer is needed, nothing is sent and 0 is returned.
		if(CommonMMOrServerConf.confObj.isKafkaProducerStartNeeded()){
			return processData(writer, key, messageBytes, getProducer(),topicPartition, false, isSyslog);
		}
		return 0;
	}
	
	private int processData(LogWriter writer, MessageKey key, byte[] messageBytes, LogKafkaProducer<MessageKey, byte[]> kafkaProducer, TopicPartition topicPartition, boolean isPingData, boolean isSyslog) throws Exception {
		// A null key is dropped with status 0 before any of its fields are read.
		if(key == null) {return 0;}
		if(key.getServiceID() != -1 && key.getLogTypeID() != -1) {
			// non-JSON "gc" log data is not forwarded
			if(!isSyslog && key.getMsgFormat() !=  FormatAPI.FORMAT.JSON.formatType && key.getLogTypeID() == CommonMMOrServerConf.confObj.getLogTypeID(key.getOrgIDAsString(), "gc")) {
				return 1;
			}
			
			else{
				// Ping calls pass a null partition, so topic and partition are derived from org,
				// service and log type; the partition number is then written into the key.
				topicPartition = topicPartition ==  null ? KafkaProducerController.getTopicPartition(key.getOrgIDAsString(), key.getServiceID(), key.getLogTypeID())  : topicPartition ;
				String topic = topicPartition.topic();
				int partitionId = topicPartition.partition();
				key.setPartId(partitionId);
				int status = kafkaProducer.sendData(writer, null, topic, key, messageBytes, isPingData, isSyslog);
				if(!isPingData){
					// Metric errors, including Errors as well as Exceptions, are logged at FINE
					// and swallowed, so they never change the send status returned below.
					try{
						markStaticMetrics(CommonMMOrServerConf.confObj.getDcId(), key.getOrgID(), key.getServiceID(), key.getLogTypeID(), messageBytes.length, key.getSource(), topic, partitionId);
					}catch(Exception e){
						LOGGER.log(Level.FINE, "Exception while marking message metrics {0}", e.getMessage());
					}catch(Throwable e){
						LOGGER.log(Level.FINE, "Throwable while marking message metrics {0}", e.getMessage());
					}
				}
				if(!isPingData && status == 2){ sentCount++; }
				return status;
			}
		}
		else {
			// The per-minute log is keyed by the key's IP. Multi-master servers then raise
			// INVALID_SERVICE_NAME, and other servers raise a generic ERROR whose message marks it
			// as a retry trigger.
			String loggerKey = key.getIP();
			LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Invalid service/LogType name from message" + new String(messageBytes), loggerKey);
			if(ServerIdentifier.isMultiMaster()) {
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_SERVICE_NAME, "Invalid service"); 
			}
			else {
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR, "throwing to enable retry"); 
			}
		}
	}

	
	private void markStaticMetrics(long dcId, Long orgID, Long serviceID, Long logTypeID, int msgLength, int metricsType, final String topic, final Integer partitionId){
		// Zero-length payloads are not counted in the meter.
		if(msgLength == 0){ return; }
		MessageMetrics.markMeter(true, 1, msgLength, dcId, orgID, serviceID, logTypeID, metricsType, topic, partitionId);
	}
	
	@Override
	public void ping(LogWriter writer, MessageKey key) throws Exception {
		LogKafkaProducer<MessageKey, byte[]> kafkaProducer = getProducer();
		processData(writer, key, ByteUtil.DUMMY_BYTE, kafkaProducer, null, true, false);
	}

	@Override
	public int rotate() throws Exception {
		// Always returns 2, whether or not a producer exists to flush.
		if(getProducer() != null) {
			getProducer().flush();
		}
		return 2;
	}

	@Override
	public void close() throws Exception {
		if(getProducer() != null) {
			getProducer().flush();
		}
	}
}
