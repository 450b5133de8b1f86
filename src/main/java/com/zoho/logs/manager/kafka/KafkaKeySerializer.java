package com.zoho.logs.manager.kafka;

import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

/**
 * Writes a MessageKey as its own binary layout; new MessageKey(byte[]) reads it back. Named as
 * "key.serializer" in KafkaConfUtil, so Kafka also creates it through the no-argument
 * constructor.
 */
public class KafkaKeySerializer implements Serializer<MessageKey> {

	@Override
	public byte[] serialize(String topic, MessageKey key) {
		return key == null ? null : key.toBytes();
	}
}
