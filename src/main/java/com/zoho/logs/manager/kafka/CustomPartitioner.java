/*
 * Kafka producer partitioner that sends each record to the partition number carried in its
 * MessageKey instead of hashing the key. If reading that number fails, the record goes to
 * partition 0. configure and close do nothing.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.shaded.org.apache.kafka.clients.producer.Partitioner;
import com.zoho.logs.shaded.org.apache.kafka.common.Cluster;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomPartitioner implements Partitioner {

	private static final Logger LOGGER = Logger.getLogger(CustomPartitioner.class.getName());
	@Override
	public void configure(Map<String, ?> configs) {
	}

	@Override
	public int partition(String topic, Object inputKey, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
		// The record key must be a MessageKey. The cast happens before the try block, so only
		// failures from getPartId fall back to partition 0.
		MessageKey key = (MessageKey)inputKey;
		try {
			// The partition number is used as is; the cluster metadata passed in is not consulted.
			int partId =  key.getPartId();
			LOGGER.log(Level.FINER, "PartitionId is {0} for key {1}.", new Object[]{partId, key});
			return partId;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting partitionId for key " + key + " ,so using 0", ex);
			return 0;
		}
	}

	@Override
	public void close() {
	}
}
