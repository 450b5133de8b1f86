package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class TopicPartitionLookupTest {

	@Test
	public void multiMasterAsksTheConsoleForTheTopicPartition() throws Exception {
		org.json.JSONObject service = new org.json.JSONObject().put("ORG_ID", "4711").put("SERVICE_ID", 4712)
				.put("topicPartition", new org.json.JSONObject().put("topic", "lookup_topic").put("partition", 3));
		StandInAgent standIn = new StandInAgent(new org.json.JSONObject()
				.put("console", new org.json.JSONObject().put("configurations", new org.json.JSONObject().put("lookupsvc", service))));
		// The agent's Kafka configuration is chosen when the class loads, before the running place is set.
		assertNotNull(CommonMMOrServerConf.confObj);
		ServiceConfigurations.setConsoleUrl(new JSONObject().put("lookupsvc", new JSONObject().put("CONSOLE_URL", standIn.server.baseUrl())));
		ServerIdentifier.setRunningPlace(ServerIdentifier.RunningPlace.MULTIMASTER);
		try {
			assertEquals(new TopicPartition("lookup_topic", 3), KafkaProducerController.getTopicPartition("4711", 4712L, 11L));
		} finally {
			ServerIdentifier.setRunningPlace(null);
			standIn.stop();
		}
	}
}
