package com.zoho.logs.manager.kafka;

import com.zoho.logs.shaded.org.apache.kafka.clients.admin.Admin;
import com.zoho.logs.shaded.org.apache.kafka.clients.admin.NewTopic;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.logs.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArrayDeserializer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The Kafka broker of the tests: the one named by ZLOGS_KAFKA_BOOTSTRAP (system property, then environment
 * variable; default 127.0.0.1:9092, as "scripts/kafka.sh start" runs it), or a private one that a test starts and
 * stops itself through scripts/kafka.sh.
 */
public final class KafkaTestBroker {

	private static final Path SCRIPT = Files.exists(Paths.get("scripts/kafka.sh")) ? Paths.get("scripts/kafka.sh") : Paths.get("../scripts/kafka.sh");

	public final String bootstrap;
	private final int privatePort;

	private KafkaTestBroker(String bootstrap, int privatePort) {
		this.bootstrap = bootstrap;
		this.privatePort = privatePort;
	}

	public static KafkaTestBroker shared() {
		String bootstrap = System.getProperty("ZLOGS_KAFKA_BOOTSTRAP", System.getenv().getOrDefault("ZLOGS_KAFKA_BOOTSTRAP", "127.0.0.1:9092"));
		KafkaTestBroker broker = new KafkaTestBroker(bootstrap, -1);
		try (Admin admin = broker.admin()) {
			admin.describeCluster().clusterId().get();
		} catch (Exception e) {
			throw new AssertionError("No Kafka broker at " + bootstrap + ": start one with scripts/kafka.sh start, or name one in ZLOGS_KAFKA_BOOTSTRAP", e);
		}
		return broker;
	}

	/** A broker of its own on a free port (its controller takes the next port). */
	public static KafkaTestBroker startPrivate() throws Exception {
		int port;
		do {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		} while (!isFree(port + 1));
		script("start", port);
		return new KafkaTestBroker("127.0.0.1:" + port, port);
	}

	/** Ends a private broker at once, as in a crash (kill -9 of the pid that scripts/kafka.sh keeps); stop() cleans up. */
	public void kill() throws Exception {
		Path pid = Paths.get(System.getenv().getOrDefault("TMPDIR", "/tmp"), "zlogs-kafka", String.valueOf(privatePort), "kafka.pid");
		ProcessHandle broker = ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pid), UTF_8).trim())).get();
		broker.destroyForcibly();
		while (broker.isAlive()) {
			Thread.sleep(20);
		}
	}

	/** Stops a private broker and removes its data. */
	public void stop() throws Exception {
		script("stop", privatePort);
	}

	public void createTopic(String topic, int partitions) throws Exception {
		try (Admin admin = admin()) {
			admin.createTopics(Collections.singleton(new NewTopic(topic, partitions, (short) 1))).all().get(10, TimeUnit.SECONDS);
		}
	}

	public void deleteTopics(String... topics) throws Exception {
		try (Admin admin = admin()) {
			admin.deleteTopics(Arrays.asList(topics)).all().get(10, TimeUnit.SECONDS);
		}
	}

	/** The topic's records from its start, pings (empty values) included, once count records with a value have come. */
	public List<ConsumerRecord<byte[], byte[]>> read(String topic, int count) throws InterruptedException {
		List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Collections.singletonMap("bootstrap.servers", bootstrap),
				new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			long end = System.currentTimeMillis() + 15_000;
			List<TopicPartition> partitions;
			// A topic that the producer creates may not be there yet.
			while ((partitions = consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList())).isEmpty()
					&& System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			consumer.assign(partitions);
			consumer.seekToBeginning(partitions);
			while (System.currentTimeMillis() < end && values(records).size() < count) {
				consumer.poll(Duration.ofMillis(200)).forEach(records::add);
			}
		}
		if (values(records).size() < count) {
			throw new AssertionError(count + " records expected in " + topic + ", got " + values(records));
		}
		return records;
	}

	public static List<String> values(List<ConsumerRecord<byte[], byte[]>> records) {
		return records.stream().filter(r -> r.value().length > 0).map(r -> new String(r.value(), UTF_8)).collect(Collectors.toList());
	}

	private Admin admin() {
		Map<String, Object> conf = new HashMap<>();
		conf.put("bootstrap.servers", bootstrap);
		conf.put("default.api.timeout.ms", 10_000);
		conf.put("request.timeout.ms", 5_000);
		return Admin.create(conf);
	}

	private static boolean isFree(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void script(String command, int port) throws Exception {
		Process process = new ProcessBuilder("bash", SCRIPT.toString(), command, String.valueOf(port)).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		if (!process.waitFor(90, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new AssertionError(SCRIPT + " " + command + " " + port + " failed: " + output);
		}
	}
}
