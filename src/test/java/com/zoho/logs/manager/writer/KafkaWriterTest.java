package com.zoho.logs.manager.writer;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.logs.manager.IngestServerFixture;
import com.zoho.logs.manager.LogManagerServer;
import com.zoho.logs.manager.agent.AgentManager;
import com.zoho.logs.manager.agent.ServiceConfigurationsDataUpdater;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.kafka.KafkaTestBroker;
import com.zoho.logs.manager.kafka.MessageKey;
import com.zoho.logs.manager.metrics.MMMetrics;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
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
 * The ingest server as the multi-master hosts it (example.MultiMasterHost): the console configuration from the
 * log-server stand-in, then the running place MULTIMASTER (MultimasterKafkaConf of stubs/src/multimaster), then
 * LogManagerServer. The "kafka" log type of the main logmanager.yaml sends each record keyed with the console's ids
 * to the service's partitions, and the MM metrics count it. The host keeps its state file in ../logs, so it runs in
 * a JVM of its own (main below) in a temporary home's bin directory.
 */
public class KafkaWriterTest {

	/** The host's part; prints the MM metrics every 200 ms. */
	public static void main(String[] args) throws Exception {
		AgentManager.registerService("kafkatestservice");
		AgentManager.initAgent();
		ServiceConfigurationsDataUpdater.getInstance().run();
		ServerIdentifier.setRunningPlace(ServerIdentifier.RunningPlace.MULTIMASTER);
		CommonMMOrServerConf.setLogServerOrMMImplementationForKafka();
		LogManagerServer.main(args);
		while (true) {
			System.out.println(MMMetrics.getCurrentMMStats());
			Thread.sleep(200);
		}
	}

	@Test
	public void kafkaWriterSendsKeyedMessagesToTheServicePartitions() throws Exception {
		KafkaTestBroker broker = KafkaTestBroker.shared();
		String topic = "zl_writer_" + System.nanoTime();
		broker.createTopic(topic, 3);
		StandInAgent standIn = new StandInAgent(new JSONObject());
		Path home = standIn.dir;
		Process host = null;
		try {
			// The console's reply (getmyconfigurations.zl); log type 31 goes round-robin to partitions 1 and 2, never
			// to the service's default partition 0.
			JSONObject partitions = new JSONObject().put("topic", topic).put("partition", 0).put("logTypeSpecificOverride", new JSONObject()
					.put("31", new JSONArray().put(new JSONObject().put("topic", topic).put("partition", 1)).put(new JSONObject().put("topic", topic).put("partition", 2))));
			standIn.settings.put("console", new JSONObject().put("configurations", new JSONObject()
					.put("commonConf", new JSONObject().put("brokerList", new JSONArray().put(broker.bootstrap)).put("datacenter_id", 1)
							.put("kafka_producer_max_size_per_batch", 524288).put("kafka_producer_max_request_size", 1048576)
							.put("kafka_producer_compression_type", "lz4").put("kafka_producer_num_msg_per_batch", 500))
					.put("logTypes", new JSONObject().put("kafka", 31))
					.put("kafkatestservice", new JSONObject().put("ORG_ID", "3001").put("SERVICE_ID", 3002).put("CONSOLE_URL", standIn.server.baseUrl())
							.put("topicPartition", partitions))));
			// Until the state file names the console, the agent asks the multi-master host at the HTTP port of its TCP port (+3).
			Files.write(home.resolve("logging.properties"), ("com.zoho.logs.logclient.logger.ApplicationLogHandler.host=localhost\n"
					+ "com.zoho.logs.logclient.logger.ApplicationLogHandler.port=" + (standIn.server.httpPort() + 3) + "\nhost.autoDiscovery=false\n").getBytes(UTF_8));
			int tcp = IngestServerFixture.freePort();
			host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.util.logging.config.file=" + home.resolve("logging.properties"),
					"-cp", System.getProperty("java.class.path"), KafkaWriterTest.class.getName(), new File(getClass().getResource("/conf/logmanager.yaml").toURI()).getPath(),
					"" + tcp, "" + IngestServerFixture.freePort(), "" + IngestServerFixture.freePort(), "queue", "1")
					.directory(Files.createDirectories(home.resolve("bin")).toFile()).redirectOutput(home.resolve("host.out").toFile())
					.redirectError(home.resolve("host.err").toFile()).start();
			Socket[] socket = new Socket[1];
			StandInAgent.await("the host's TCP port", () -> {
				try {
					socket[0] = new Socket("127.0.0.1", tcp);
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			try (Socket s = socket[0]; DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
				for (String frame : Arrays.asList("{\"servicename\":\"kafkatestservice\",\"logtype\":\"kafka\",\"account\":\"acct\",\"appip\":\"127.0.0.1\",\"header\":\"\"}",
						"{\"message\":\"m0\"}", "{\"message\":\"m1\"}", "{\"message\":\"m2\"}", "{\"message\":\"m3\"}")) {
					out.writeInt(frame.length());
					out.write(frame.getBytes(UTF_8));
				}
			}

			List<ConsumerRecord<byte[], byte[]>> records = broker.read(topic, 4);
			List<String> values = KafkaTestBroker.values(records);
			Collections.sort(values);
			assertEquals(Arrays.asList("{\"message\":\"m0\"}", "{\"message\":\"m1\"}", "{\"message\":\"m2\"}", "{\"message\":\"m3\"}"), values);
			Set<Integer> partitionsUsed = new TreeSet<>();
			for (ConsumerRecord<byte[], byte[]> record : records) {
				MessageKey key = new MessageKey(record.key());
				assertEquals(Long.valueOf(3001), key.getOrgID());
				assertEquals(Long.valueOf(3002), key.getServiceID());
				assertEquals(Long.valueOf(31), key.getLogTypeID());
				assertEquals(Integer.valueOf(FormatAPI.FORMAT.PLAIN.getFormatType()), key.getMsgFormat());
				partitionsUsed.add(record.partition());
			}
			assertEquals(new TreeSet<>(Arrays.asList(1, 2)), partitionsUsed);
			// Each record counted as logged (type 4) and as taken from the MMAP queue (type 5), under the console's org.
			String entry = "{\"orgId\":\"3001\",\"service\":\"kafkatestservice\",\"logtype\":\"kafka\",\"timeInHourMillis\":0,";
			StandInAgent.await("the MM stats", () -> {
				List<String> lines = Files.readAllLines(home.resolve("host.out"));
				String stats = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
				return stats.contains(entry + "\"type\":4,\"count\":4}") && stats.contains(entry + "\"type\":5,\"count\":4}");
			});
		} finally {
			if (host != null) {
				host.destroy();
				host.waitFor();
			}
			standIn.stop();
			broker.deleteTopics(topic);
		}
	}
}
