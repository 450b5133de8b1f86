package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.manager.kafka.CustomPartitioner;

import org.json.JSONObject;

import standin.logserver.LogServerStandIn;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The log-server stand-in on free ports, serving a dynamic configuration that sends the given log types by Kafka
 * (producer overrides: the broker, CustomPartitioner and the given ones), and the agent of this JVM
 * pointed at it through a logging.properties of its own. The agent reads that file once per JVM, so each test
 * class that starts this needs a JVM of its own.
 */
final class KafkaAgentHost {

	private final Path dir;
	private final LogServerStandIn server;

	private KafkaAgentHost(Path dir, LogServerStandIn server) {
		this.dir = dir;
		this.server = server;
	}

	/** logTypes: the stand-in's settings of each log type (id, topic, partitions, transport). */
	static KafkaAgentHost start(String bootstrap, JSONObject logTypes, JSONObject overrides) throws IOException {
		Path dir = Files.createTempDirectory("kafkaagent");
		overrides.put("bootstrap.servers", bootstrap).put("partitioner.class", CustomPartitioner.class.getName());
		JSONObject settings = new JSONObject().put("host", "127.0.0.1").put("httpPort", 0).put("udpPort", 0)
				.put("project", "demo").put("service", "demoservice").put("orgID", 1001).put("serviceID", 2001).put("logTypes", logTypes)
				.put("dynamicConfig", new JSONObject().put("kafkaProducerConfigOverrides", overrides).put("kafkaProducerMaxNumRecordPerBatchCount", 500));
		KafkaAgentHost host = new KafkaAgentHost(dir, LogServerStandIn.start(settings, dir.resolve("data")));
		// The configuration an earlier run would have cached; without it the agent's first pull is 2 minutes away.
		Path cached = dir.resolve("logs/zlogs/config-2.json");
		Files.createDirectories(cached.getParent());
		try (InputStream in = new URL(host.server.baseUrl() + "/getAgentConfigurationInternal.zl?appname=demo&service=demoservice").openStream()) {
			Files.copy(in, cached);
		}
		Properties properties = new Properties();
		properties.setProperty("com.zoho.logs.config.project.name", "demo");
		properties.setProperty("com.zoho.logs.config.service.name", "demoservice");
		properties.setProperty("com.zoho.logs.config.log.listener.truncate", "com.zoho.logs.logclient.v2.listener.NoOPLogListener");
		properties.setProperty("com.zoho.logs.config.zlogs.domain", host.server.baseUrl());
		properties.setProperty("com.zoho.logs.config.authentication.mechanism", "NONE");
		properties.setProperty("com.zoho.logs.config.logs.directory", dir.resolve("logs").toString());
		properties.setProperty("com.zoho.logs.config.logtype.gc.enabled", "false");
		properties.setProperty("com.zoho.logs.config.send.agent.logs", "false");
		properties.setProperty("com.zoho.logs.config.config.refresh", "false");
		Path file = dir.resolve("logging.properties");
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.store(out, null);
		}
		System.setProperty("java.util.logging.config.file", file.toString());
		LogManager.getLogManager().readConfiguration();
		return host;
	}

	/** The complete records ([int length][JSON]) of the agent's spool files, as far as they are on disk. */
	List<String> spooled() throws IOException {
		List<String> records = new ArrayList<>();
		Path temp = dir.resolve("logs/zlogs/temp");
		if (!Files.isDirectory(temp)) {
			return records;
		}
		try (Stream<Path> files = Files.list(temp)) {
			for (Path file : files.sorted().collect(Collectors.toList())) {
				try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
					while (true) {
						byte[] record = new byte[in.readInt()];
						in.readFully(record);
						records.add(new String(record, UTF_8));
					}
				} catch (EOFException end) {
					// the rest is still in the writer's buffer
				}
			}
		}
		return records;
	}

	void stop() throws IOException {
		server.stop();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
