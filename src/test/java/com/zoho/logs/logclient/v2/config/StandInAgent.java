package com.zoho.logs.logclient.v2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.luben.zstd.ZstdInputStream;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;
import com.zoho.logs.manager.kafka.CustomPartitioner;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4BlockInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.logserver.LogServerStandIn;

/**
 * The log-server stand-in on free ports in a temp dir of its own, and the agent of this JVM pointed at it
 * through a logging.properties of its own; reads back what the stand-in stored and deletes the tree at stop.
 * The agent reads its logging.properties once per JVM, so each test class that points it needs a JVM of its own.
 */
public final class StandInAgent {
	/** The files of the host examples. */
	public static final Path HOSTS = Files.isDirectory(Paths.get("example/hosts")) ? Paths.get("example/hosts") : Paths.get("../example/hosts");
	private static final String[] DEMO_PROPERTIES = {"project.name=demo", "service.name=demoservice", "authentication.mechanism=NONE",
			"dev.account.regex=.*", "log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener", "logtype.gc.enabled=false"};
	public final Path dir;
	public final JSONObject settings;
	public final LogServerStandIn server;

	/** The stand-in alone, serving these settings (kept live: changes apply at the next request). */
	public StandInAgent(JSONObject settings) throws IOException {
		dir = Files.createTempDirectory("standin");
		this.settings = settings.put("httpPort", 0).put("udpPort", 0);
		server = LogServerStandIn.start(settings, dir.resolve("data"));
	}

	/** The stand-in of the demo project with these log types, and the agent pointed at it with these properties. */
	static StandInAgent demoAgent(JSONObject logTypes, String... properties) throws IOException {
		return new StandInAgent(demo(logTypes)).agent(false, properties);
	}

	/** Settings of the demo project (org 1001, service 2001) with these log types. */
	public static JSONObject demo(JSONObject logTypes) {
		return new JSONObject().put("project", "demo").put("service", "demoservice").put("orgID", 1001).put("serviceID", 2001).put("logTypes", logTypes);
	}

	/**
	 * Points the agent at the stand-in, with the demo keys and these ("key=value" after com.zoho.logs.config.).
	 * cached: with the configuration an earlier run would have cached (else the first pull is 2 minutes away).
	 */
	public StandInAgent agent(boolean cached, String... properties) throws IOException {
		Properties props = new Properties();
		for (String property : Stream.concat(Stream.of(DEMO_PROPERTIES), Stream.of(properties)).toArray(String[]::new)) {
			int eq = property.indexOf('=');
			props.setProperty("com.zoho.logs.config." + property.substring(0, eq), property.substring(eq + 1));
		}
		return agent(props, cached);
	}

	/** The stand-in and the JUL configuration of the host examples (example/hosts). */
	public static StandInAgent hosts() throws IOException {
		StandInAgent host = new StandInAgent(new JSONObject(Files.readString(HOSTS.resolve("logserver-settings.json"))));
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(HOSTS.resolve("logging.properties"))) {
			properties.load(in);
		}
		for (String key : properties.stringPropertyNames()) {
			properties.setProperty(key, properties.getProperty(key).replace("example/target/hosts/logs", host.logsDir().toString()));
		}
		return host.agent(properties, true);
	}

	/** The demo stand-in sending these log types by Kafka to bootstrap (CustomPartitioner, these producer overrides), and the agent. */
	public static StandInAgent kafka(String bootstrap, JSONObject logTypes, JSONObject overrides) throws IOException {
		overrides.put("bootstrap.servers", bootstrap).put("partitioner.class", CustomPartitioner.class.getName());
		JSONObject dynamicConfig = new JSONObject().put("kafkaProducerConfigOverrides", overrides).put("kafkaProducerMaxNumRecordPerBatchCount", 500);
		return new StandInAgent(demo(logTypes).put("dynamicConfig", dynamicConfig)).agent(true, "send.agent.logs=false", "config.refresh=false");
	}

	private StandInAgent agent(Properties properties, boolean cached) throws IOException {
		if (cached) {
			Path config = Files.createDirectories(logsDir().resolve("zlogs")).resolve("config-2.json");
			try (InputStream in = new URL(server.baseUrl() + "/getAgentConfiguration.zl?appname=demo&service=demoservice").openStream()) {
				Files.copy(in, config);
			}
		}
		properties.setProperty("com.zoho.logs.config.zlogs.domain", server.baseUrl());
		properties.setProperty("com.zoho.logs.config.logs.directory", logsDir().toString());
		Path file = dir.resolve("logging.properties");
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.store(out, null);
		}
		System.setProperty("java.util.logging.config.file", file.toString());
		LogManager.getLogManager().readConfiguration();
		try {
			// The agent reads it now, as at a host's first log (before AgentDynamicConfigManager, which needs it).
			Class.forName(AgentConfigManager.class.getName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public Path logsDir() {
		return dir.resolve("logs");
	}

	/** The events of this log type in the stored requests whose path starts with pathPrefix (UDP: "udp"). */
	List<JSONObject> events(String pathPrefix, String logType) throws Exception {
		List<JSONObject> events = new ArrayList<>();
		for (Path meta : stored(pathPrefix)) {
			byte[] body = Files.readAllBytes(Path.of(meta.toString().replaceAll("\\.meta$", ".body")));
			String text = new String(body, StandardCharsets.UTF_8);
			if (pathPrefix.equals("udp")) {
				events.add(new JSONObject(text));
			} else if (pathPrefix.startsWith("httplogapi")) {
				new JSONArray(text).forEach(event -> events.add((JSONObject) event));
			} else {
				events.addAll(records(body, Files.readString(meta)));
			}
		}
		return events.stream().filter(event -> logType.equals(event.optString("logtype"))).collect(Collectors.toList());
	}

	/** The .meta files of the stored requests whose path starts with pathPrefix, in arrival order. */
	public List<Path> stored(String pathPrefix) throws Exception {
		try (Stream<Path> files = Files.list(dir.resolve("data"))) {
			return files.filter(p -> p.getFileName().toString().matches("\\d+-" + pathPrefix + ".*\\.meta")).sorted().collect(Collectors.toList());
		}
	}

	/** Waits up to 15 s for a log of this type, sent by UDP or HTTP, that passes the test. */
	public JSONObject await(String logType, Predicate<JSONObject> test) throws Exception {
		await(logType, 15, () -> find(logType, test) != null);
		return find(logType, test);
	}

	/** A log of this type that has arrived by UDP or HTTP and passes the test, or null. */
	public JSONObject find(String logType, Predicate<JSONObject> test) throws Exception {
		for (Path meta : stored("")) {
			String body = read(Path.of(meta.toString().replaceAll("\\.meta$", ".body"))).trim();
			JSONArray logs = body.startsWith("[") ? new JSONArray(body) : body.startsWith("{") ? new JSONArray().put(new JSONObject(body)) : new JSONArray();
			for (int i = 0; i < logs.length(); i++) {
				JSONObject log = logs.getJSONObject(i);
				if (logType.equals(log.optString("logtype")) && test.test(log)) {
					return log;
				}
			}
		}
		return null;
	}

	/** The complete records ([int length][JSON]) of the agent's spool files, as far as they are on disk. */
	public List<JSONObject> spooled() throws Exception {
		List<JSONObject> records = new ArrayList<>();
		Path temp = logsDir().resolve("zlogs/temp");
		if (Files.isDirectory(temp)) {
			try (Stream<Path> files = Files.list(temp)) {
				for (Path file : files.sorted().collect(Collectors.toList())) {
					records.addAll(records(Files.readAllBytes(file), ""));
				}
			}
		}
		return records;
	}

	public void stop() throws Exception {
		server.stop();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** An uploaded spool file: records of a 4-byte length and the JSON, compressed as its name says. */
	private static List<JSONObject> records(byte[] body, String meta) throws Exception {
		InputStream in = new ByteArrayInputStream(body);
		if (meta.contains(".lz4\n")) {
			in = new LZ4BlockInputStream(in);
		} else if (meta.contains(".zstd\n")) {
			in = new ZstdInputStream(in);
		} else if (meta.contains(".gzip\n")) {
			in = new GZIPInputStream(in);
		}
		List<JSONObject> records = new ArrayList<>();
		try (DataInputStream data = new DataInputStream(in)) {
			while (true) {
				byte[] record = new byte[data.readInt()];
				data.readFully(record);
				records.add(new JSONObject(new String(record, StandardCharsets.UTF_8)));
			}
		} catch (EOFException end) {
			return records;
		}
	}

	void log(String logType, int n) throws Exception {
		ZLMap event = new ZLMap();
		event.put("message", "event " + n + " of " + logType);
		event.put("n", n);
		event.put("paid", n % 2 == 0);
		assertTrue(LogAPI.log(logType, event));
	}

	/** Logs two events and waits until both arrived. */
	void sent(String logType, String pathPrefix, Runnable... meanwhile) throws Exception {
		logTwo(logType);
		arrived(logType, pathPrefix, meanwhile);
	}

	/** Waits until both events logged by logTwo arrived, with their fields, by requests under pathPrefix. */
	List<JSONObject> arrived(String logType, String pathPrefix, Runnable... meanwhile) throws Exception {
		await(logType, () -> {
			for (Runnable task : meanwhile) {
				task.run();
			}
			return events(pathPrefix, logType).size() >= 2;
		});
		List<JSONObject> events = events(pathPrefix, logType);
		JSONObject second = events.stream().filter(event -> event.getInt("n") == 2).findFirst().get();
		assertEquals("event 2 of " + logType, second.getString("message"));
		assertTrue(second.getBoolean("paid"));
		assertEquals("demo", second.getString("orgname"));
		return events;
	}

	void logTwo(String logType) throws Exception {
		log(logType, 1);
		log(logType, 2);
	}

	/** A per-log-type transport change in the stand-in, pulled by the agent. */
	void setTransport(String logType, String transport) {
		settings.getJSONObject("logTypes").getJSONObject(logType).put("transport", transport);
		AgentDynamicConfigManager.refreshFromServer();
	}

	/** FileUploadAPI's run, which the agent schedules every minute. */
	static void uploadRun() {
		try {
			Method run = FileUploadAPI.class.getDeclaredMethod("run");
			run.setAccessible(true);
			run.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void await(String what, Check condition) throws Exception {
		await(what, 20, condition);
	}

	public static void await(String what, int seconds, Check condition) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.ok(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}
}
