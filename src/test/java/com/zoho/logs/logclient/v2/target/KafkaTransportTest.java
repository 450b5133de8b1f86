/*
 * Checks end to end that events logged for two Kafka log types reach a broker with the expected
 * message key, topic and partitions. The class setup takes the shared broker and creates a
 * two-partition topic and a one-partition topic. It then starts a StandInAgent that maps
 * "application" to the first topic with the queued KAFKA transport and "access" to the second with
 * KAFKA_SYNC. Each test calls LogAPI.log and reads its topic back from the start. After all tests
 * the agent is stopped and both topics are deleted.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.kafka.KafkaTestBroker;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LogAPI.log of a log type whose transport is KAFKA or KAFKA_SYNC delivers each event to the broker of the
 * server's producer overrides (ZLOGS_KAFKA_BOOTSTRAP), in the log type's topic and partitions. Needs a JVM of its
 * own (see StandInAgent).
 */
public class KafkaTransportTest {

	/**
	 * The nanoTime suffix gives every run new topics, so records left on the shared broker by an
	 * earlier run are never read back.
	 */
	private static final String QUEUED_TOPIC = "zl_kafka_" + System.nanoTime();
	private static final String SYNC_TOPIC = "zl_kafka_sync_" + System.nanoTime();
	private static KafkaTestBroker broker;
	private static StandInAgent host;

	@BeforeClass
	public static void start() throws Exception {
		broker = KafkaTestBroker.shared();
		// Two partitions, so the round-robin test can see both partition 0 and partition 1 in use.
		broker.createTopic(QUEUED_TOPIC, 2);
		broker.createTopic(SYNC_TOPIC, 1);
		host = StandInAgent.kafka(broker.bootstrap, new JSONObject()
				.put("application", new JSONObject().put("id", 11).put("topic", QUEUED_TOPIC).put("partitions", 2).put("transport", "KAFKA"))
				.put("access", new JSONObject().put("id", 12).put("topic", SYNC_TOPIC).put("transport", "KAFKA_SYNC")), new JSONObject());
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
		broker.deleteTopics(QUEUED_TOPIC, SYNC_TOPIC);
	}

	@Test
	public void kafkaSendsEachEventWithTheLogTypesKeyRoundRobinOverItsPartitions() throws Exception {
		for (int i = 0; i < 4; i++) {
			assertTrue(LogAPI.log("application", event("event-" + i)));
		}
		List<ConsumerRecord<byte[], byte[]>> records = broker.read(QUEUED_TOPIC, 4);
		List<String> messages = new ArrayList<>();
		Set<Integer> partitions = new TreeSet<>();
		for (ConsumerRecord<byte[], byte[]> record : records) {
			assertKey(record, 11);
			// Records with an empty value are the target's pings. They are key-checked, but only
			// records with a value count toward the messages and partitions.
			if (record.value().length > 0) {
				messages.add(new JSONObject(new String(record.value(), UTF_8)).getString("message"));
				partitions.add(record.partition());
			}
		}
		// The consumer interleaves the two partitions in no fixed order, so the messages are
		// sorted before they are compared.
		Collections.sort(messages);
		assertEquals(Arrays.asList("event-0", "event-1", "event-2", "event-3"), messages);
		assertEquals(new TreeSet<>(Arrays.asList(0, 1)), partitions);
		// read returns once 4 records with a value have arrived, so any record beyond 4 is an
		// empty ping.
		assertTrue("the target is opened with a ping", records.size() > 4);
	}

	@Test
	public void kafkaSyncHasSentEachEventWhenLogReturnsAfterARotationPing() throws Exception {
		for (int i = 0; i < 2; i++) {
			assertTrue(LogAPI.log("access", event("sync-" + i)));
		}
		// Pass-through: each log opens the target (ping), sends, and rotates.
		List<String> values = new ArrayList<>();
		// With one partition the order is kept, so the exact ping and event interleaving can be
		// asserted.
		for (ConsumerRecord<byte[], byte[]> record : broker.read(SYNC_TOPIC, 2)) {
			assertKey(record, 12);
			values.add(record.value().length == 0 ? "ping" : new JSONObject(new String(record.value(), UTF_8)).getString("message"));
		}
		assertEquals(Arrays.asList("ping", "sync-0", "ping", "sync-1"), values);
	}

	private static ZLMap event(String message) {
		ZLMap event = new ZLMap();
		event.put("message", message);
		return event;
	}

	/**
	 * Every record's key must carry org 1001, service 2001, the log type's id and the JSON format
	 * code.
	 */
	private static void assertKey(ConsumerRecord<byte[], byte[]> record, long logTypeID) {
		MessageKey key = new MessageKey(record.key());
		assertEquals(Long.valueOf(1001), key.getOrgID());
		assertEquals(Long.valueOf(2001), key.getServiceID());
		assertEquals(Long.valueOf(logTypeID), key.getLogTypeID());
		assertEquals(Integer.valueOf(FormatAPI.FORMAT.JSON.getFormatType()), key.getMsgFormat());
	}
}
