package com.zoho.logs.manager.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;
import com.zoho.logs.shaded.org.apache.kafka.common.utils.Utils;

import org.junit.Test;

public class KafkaKeySerializerTest {

	@Test
	public void serializedKeyDecodesToTheSameValues() throws Exception {
		MessageKey key = new MessageKey(42L, 7L, (short) 3, (short) 5, 99L, "acct1", "10.0.0.1", null);
		// Created from its name, as Kafka does with the "key.serializer" KafkaConfUtil sets.
		Serializer<MessageKey> serializer = Utils.newInstance("com.zoho.logs.manager.kafka.KafkaKeySerializer", Serializer.class);
		byte[] bytes = serializer.serialize("topic", key);

		// Only a log server reads account and ip lengths back; the agent conf must exist before
		// the role is switched.
		assertNotNull(CommonMMOrServerConf.confObj);
		ServerIdentifier.setRunningPlace(ServerIdentifier.RunningPlace.LOGSERVER);
		try {
			MessageKey decoded = new MessageKey(bytes);
			assertEquals(2, decoded.getVersion());
			assertEquals(Long.valueOf(42L), decoded.getOrgID());
			assertEquals(Long.valueOf(7L), decoded.getLogTypeID());
			assertEquals(Integer.valueOf(3), decoded.getMsgFormat());
			assertEquals(Integer.valueOf(5), decoded.getSource());
			assertEquals(Long.valueOf(99L), decoded.getServiceID());
			assertEquals("acct1", decoded.getAccount());
			assertEquals("10.0.0.1", decoded.getIP());
		} finally {
			ServerIdentifier.setRunningPlace(null);
		}
	}
}
