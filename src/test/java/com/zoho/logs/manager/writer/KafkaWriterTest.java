package com.zoho.logs.manager.writer;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.kafka.KafkaTestBroker;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

/**
 * A "kafka" writer of a log manager YAML, driven as the ingest server's executor does it (log, then write),
 * sends each message to the topic and partitions of the service's console configuration.
 */
public class KafkaWriterTest {

	@Test
	public void kafkaWriterSendsKeyedMessagesToTheServicePartitions() throws Exception {
		KafkaTestBroker broker = KafkaTestBroker.shared();
		String topic = "zl_writer_" + System.nanoTime();
		broker.createTopic(topic, 3);
		Path yaml = Files.createTempFile("logmanager", ".yaml");
		try {
			Files.write(yaml, "kafkatest:\n  default_queue_config:\n    queue_type: 1\n  writer_1:\n    type: kafka\n".getBytes(UTF_8));
			// The console's reply (getmyconfigurations.zl) as ServiceConfigurations loads it; log type 31 goes
			// round-robin to partitions 1 and 2, never to the service's default partition 0.
			JSONObject configurations = new JSONObject("{\"commonConf\":{\"brokerList\":[\"" + broker.bootstrap + "\"],\"datacenter_id\":1,"
					+ "\"kafka_producer_max_size_per_batch\":524288,\"kafka_producer_max_request_size\":1048576,\"kafka_producer_compression_type\":\"lz4\","
					+ "\"kafka_producer_num_msg_per_batch\":500,\"cacheManagerTrack\":false,\"cacheManagerRecordStats\":false},"
					+ "\"logTypes\":{\"kafkatest\":31},\"kafkatestservice\":{\"ORG_ID\":\"3001\",\"SERVICE_ID\":3002,\"topicPartition\":{\"topic\":\"" + topic
					+ "\",\"partition\":0,\"logTypeSpecificOverride\":{\"31\":[{\"topic\":\"" + topic + "\",\"partition\":1},{\"topic\":\"" + topic + "\",\"partition\":2}]}}}}");
			ServiceConfigurations.setOrgID(configurations);
			CommonMMOrServerConf.confObj.loadKafkaAgentConf(configurations);
			ServiceConfigurations.serviceConfigurationsJson = configurations;

			LogManagerProperties properties = new LogManagerProperties();
			properties.setLogManagerConfPath(yaml.toString());
			properties.setServiceName("kafkatestservice");
			properties.setOrgId("3001");
			properties.setLogType("kafkatest");
			properties.setAccount("acct");
			properties.setIpAddress("127.0.0.1");
			LogManager logManager = LogManager.getLogManager("kafkatest", properties);
			try {
				for (int i = 0; i < 4; i++) {
					logManager.log(("{\"message\":\"m" + i + "\"}").getBytes(UTF_8));
				}
				// Drains the queue, as the executor thread does.
				for (int i = 0; i < 20 && logManager.write() != 0; i++) {
				}
			} finally {
				logManager.stopLogManager();
			}

			List<ConsumerRecord<byte[], byte[]>> records = broker.read(topic, 4);
			List<String> values = KafkaTestBroker.values(records);
			Collections.sort(values);
			assertEquals(Arrays.asList("{\"message\":\"m0\"}", "{\"message\":\"m1\"}", "{\"message\":\"m2\"}", "{\"message\":\"m3\"}"), values);
			Set<Integer> partitions = new TreeSet<>();
			for (ConsumerRecord<byte[], byte[]> record : records) {
				MessageKey key = new MessageKey(record.key());
				assertEquals(Long.valueOf(3001), key.getOrgID());
				assertEquals(Long.valueOf(3002), key.getServiceID());
				assertEquals(Long.valueOf(31), key.getLogTypeID());
				assertEquals(Integer.valueOf(FormatAPI.FORMAT.MIXED.getFormatType()), key.getMsgFormat());
				partitions.add(record.partition());
			}
			assertEquals(new TreeSet<>(Arrays.asList(1, 2)), partitions);
		} finally {
			Files.delete(yaml);
			broker.deleteTopics(topic);
		}
	}
}
