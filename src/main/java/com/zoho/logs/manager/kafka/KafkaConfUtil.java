/*
 * Builds Kafka producer settings from the shared CommonMMOrServerConf.confObj, turns
 * underscore-separated header strings into MessageKey objects, and trims a caller-owned map of
 * those keys. getNewProducerConfig feeds both KafkaProducerController and getProducerConfHash, so
 * the five keys hashed there decide whether existing producers are later closed for a
 * configuration change. All methods are static, and the class keeps no state beyond constants.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.util.LogSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class KafkaConfUtil {

	protected static final Logger LOGGER = Logger.getLogger(KafkaConfUtil.class.getName());
	
	// Default partition
	public static final int DEFAULT_PARTITION = 0;

	// Write status constants
	public static final int WRITE_FAILURE = 0;
	/**
	 * Status codes for the send path: LogKafkaProducer returns WRITE_SUCCESS when a record is only
	 * buffered and WRITE_COMMIT_NOTIFY after a flush.
	 */
	public static final int WRITE_SUCCESS = 1;
	public static final int WRITE_COMMIT_NOTIFY = 2;
	public static final int ROTATE_SUCCESS = 3;
	public static final int ROTATE_FAILURE = 4;

	// Kafka broker port
	public static final int BROKER_PORT = 9092;

	/**
	 * Broker and authentication entries go in first, so any key they share with the fixed settings
	 * below is overwritten by the later put. buffer.memory is the per-batch byte limit times a
	 * multiplier, e.g. 1048576 × 32 = 33554432 bytes, so the producer can hold that many full
	 * batches before send blocks for up to max.block.ms.
	 */
	public static Map<String, Object> getNewProducerConfig(boolean isAuthNeeded,String shadedClassNamespace)throws Exception{
		Map<String, Object> prop = new HashMap<String, Object>();

		prop.putAll(CommonMMOrServerConf.confObj.getAuthBrokerDetails(isAuthNeeded,shadedClassNamespace));

		prop.put("key.serializer", "com.zoho.logs.manager.kafka.KafkaKeySerializer");
		prop.put("value.serializer", "com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArraySerializer");
		prop.put("buffer.memory", CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch()*CommonMMOrServerConf.confObj.getKafkaProducerMaxSizeBatchMultiplyer());
		prop.put("acks", CommonMMOrServerConf.confObj.getKafkaProducerAck());
		prop.put("linger.ms", CommonMMOrServerConf.confObj.getKafkaProducerLingerMS());
		prop.put("compression.type",CommonMMOrServerConf.confObj.getKafkaProducerCompressionType());


		prop.put("retries", 3);
		prop.put("batch.size", CommonMMOrServerConf.confObj.getKafkaProducerMaxSizePerBatch()); // max size of batch in bytes
		prop.put("partitioner.class", "com.zoho.logs.manager.kafka.CustomPartitioner");
		prop.put("connections.max.idle.ms",120000L);
		prop.put("max.block.ms", 30000); // max time to block for metadata
		prop.put("max.request.size", CommonMMOrServerConf.confObj.getKafkaProducerMaxRequestSize()); // max size of request in bytes

		prop.put("send.buffer.bytes", -1); // send buffer to tcp socket (-1 : os default)
		prop.put("receive.buffer.bytes", -1); // receive buffer to tcp socket (-1 : os default)
		return prop;
	}

    /**
     * Checks whichever broker source is active: the authenticated details when auth brokers are
     * enabled, otherwise the plain broker details. Any non-null result counts as available,
     * whatever it contains.
     */
    static boolean isKafkaConfigAvailable()throws Exception{
        if(CommonMMOrServerConf.confObj.isAuthBrokerEnabled()){
            if(CommonMMOrServerConf.confObj.getAuthBrokerDetails(true,"")!=null){
                return true;
            }else{
                return false;
            }
        }else{
            if(CommonMMOrServerConf.confObj.getBrokerDetails()!=null){
                return true;
            }else{
                return false;
            }
        }
    }

	/**
	 * Expects "service_ip_account_logtype_orgID" with an optional sixth format part. For example,
	 * "svc_host_acc_app_42" gives org 42 and the MIXED format. Fewer than five parts or a
	 * non-numeric orgID throws, and an underscore inside a part shifts every later field. On
	 * failure the header is logged at SEVERE and the exception is rethrown.
	 */
	public static MessageKey createMessageKey(String headerStr) throws Exception {
		try{
			String[] headerArr = headerStr.split("_");

			String serviceName = headerArr[0];
			String appIP = headerArr[1];
			String account = headerArr[2];
			String orgID = headerArr[4];

			long logType = CommonMMOrServerConf.confObj.getLogTypeID(orgID, headerArr[3]);

			int messageFormat = FormatAPI.FORMAT.MIXED.getFormatType();
			if (headerArr.length > 5) {
				messageFormat = FormatAPI.FORMAT.getFormat(headerArr[5]).getFormatType();
			}

			long serviceId = CommonMMOrServerConf.confObj.getServiceID(orgID, serviceName);
			MessageKey key = new MessageKey(Long.parseLong(orgID), logType, (short) messageFormat, (short) LogSource.LOGS_KAFKA.getNumber(), serviceId, account, appIP, null);
			return key;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while forming KafkaKey for headerKey {0}", headerStr);
			throw e;
		}
	}

	public static MessageReceiver getMessageReceiver(String uniqueKey) throws Exception {
		return CommonMMOrServerConf.confObj.getMessageReceiver(uniqueKey);
	}

	/**
	 * Sweeps at most once per 120000 ms, so the caller must keep the returned value and pass it
	 * back. With last=0, a call at 100000 returns 0 without scanning. A call at 130000 drops every
	 * key last used more than 300000 ms earlier and returns 130000. Removal goes through the
	 * iterator, so the map must support iterator remove.
	 */
	public static long handleKafkaKeyExpiration(Map<String, MessageKey> uniqKeyKafkaKeyMap,long lastExpirationTime) {
		long time = DateUtil.getCurrentTimeMillis();
		if(time - lastExpirationTime < 120000L) {
			return lastExpirationTime;
		}else{
			// remove keys unused for more than 5 minutes
			Iterator kafkaKeyIterator  = uniqKeyKafkaKeyMap.entrySet().iterator();
			while(kafkaKeyIterator.hasNext()){
				Map.Entry<String, MessageKey> entry = (Map.Entry<String, MessageKey>) kafkaKeyIterator.next();
				long lastUsedTime = entry.getValue().getLastUsedtime();
				if(time - lastUsedTime >  300000L){
					LOGGER.log(Level.INFO, "Expiration time elapsed, removing KafkaKey:{0} LastUsedTime:{1}", new Object[]{entry.getKey(), lastUsedTime});
					kafkaKeyIterator.remove();
				}
			}
			return time;
		}
	}

	public static MessageReceiver getMessageReceiver() throws Exception{
		return getMessageReceiver(null);
	}

	public static int getProducerConfHash(Map<String, Object> producerConfMap) {
		// A key absent from the map hashes as null: the agent's producers (KafkaTarget) get only the
		// server's overrides, often just bootstrap.servers.
		return Objects.hash(producerConfMap.get("bootstrap.servers"), producerConfMap.get("buffer.memory"),
				producerConfMap.get("batch.size"), producerConfMap.get("compression.type"),
				producerConfMap.get("max.request.size"));
	}
}
