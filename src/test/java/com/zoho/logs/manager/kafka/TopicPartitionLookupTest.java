package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import org.junit.Test;

import standin.logserver.LogServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class TopicPartitionLookupTest {

	@Test
	public void multiMasterAsksTheConsoleForTheTopicPartition() throws Exception {
		org.json.JSONObject service = new org.json.JSONObject().put("ORG_ID", "4711").put("SERVICE_ID", 4712)
				.put("topicPartition", new org.json.JSONObject().put("topic", "lookup_topic").put("partition", 3));
		org.json.JSONObject settings = new org.json.JSONObject().put("host", "127.0.0.1").put("httpPort", 0).put("udpPort", 0)
				.put("console", new org.json.JSONObject().put("configurations", new org.json.JSONObject().put("lookupsvc", service)));
		Path dir = Files.createTempDirectory("topiclookup");
		LogServerStandIn standIn = LogServerStandIn.start(settings, dir);
		// The agent's Kafka configuration is chosen when the class loads, before the running place is set.
		assertNotNull(CommonMMOrServerConf.confObj);
		ServiceConfigurations.setConsoleUrl(new JSONObject().put("lookupsvc", new JSONObject().put("CONSOLE_URL", standIn.baseUrl())));
		ServerIdentifier.setRunningPlace(ServerIdentifier.RunningPlace.MULTIMASTER);
		try {
			assertEquals(new TopicPartition("lookup_topic", 3), KafkaProducerController.getTopicPartition("4711", 4712L, 11L));
		} finally {
			ServerIdentifier.setRunningPlace(null);
			standIn.stop();
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
			}
		}
	}
}
