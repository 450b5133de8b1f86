package com.zoho.logs.logclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.LogManager;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.logserver.LogServerStandIn;

/**
 * The log-server stand-in of the host examples (example/hosts) on free ports, and the JVM pointed at it
 * through a copy of example/hosts/logging.properties. The agent reads that file once per JVM, so each test
 * class that starts this needs a JVM of its own.
 */
public final class HostTestServer {

	public static final Path HOSTS = Files.isDirectory(Paths.get("example/hosts")) ? Paths.get("example/hosts") : Paths.get("../example/hosts");
	private static final String EXAMPLE_LOGS = "example/target/hosts/logs";

	private final Path dir;
	private final LogServerStandIn server;

	private HostTestServer(Path dir, LogServerStandIn server) {
		this.dir = dir;
		this.server = server;
	}

	/** Starts the stand-in and makes JUL (and so the agent) read the example logging.properties. */
	public static HostTestServer start() throws IOException {
		Path dir = Files.createTempDirectory("hosts");
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(HOSTS.resolve("logserver-settings.json")), "UTF-8"));
		HostTestServer host = new HostTestServer(dir, LogServerStandIn.start(settings.put("httpPort", 0).put("udpPort", 0), dir.resolve("data")));
		// The configuration an earlier run would have cached; without it the agent's first pull is 2 minutes away.
		Path cached = host.logsDir().resolve("zlogs/config-2.json");
		Files.createDirectories(cached.getParent());
		try (InputStream in = new URL(host.server.baseUrl() + "/getAgentConfiguration.zl?appname=demo&service=demoservice").openStream()) {
			Files.copy(in, cached);
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(HOSTS.resolve("logging.properties"))) {
			properties.load(in);
		}
		for (String key : properties.stringPropertyNames()) {
			properties.setProperty(key, properties.getProperty(key).replace(EXAMPLE_LOGS, host.logsDir().toString()));
		}
		properties.setProperty("com.zoho.logs.config.zlogs.domain", host.server.baseUrl());
		Path file = dir.resolve("logging.properties");
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.store(out, null);
		}
		System.setProperty("java.util.logging.config.file", file.toString());
		LogManager.getLogManager().readConfiguration();
		return host;
	}

	public Path logsDir() {
		return dir.resolve("logs");
	}

	/** Waits up to 15 s for a log of this type, sent by UDP or HTTP, that passes the test. */
	public JSONObject await(String logType, Predicate<JSONObject> test) throws Exception {
		for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			JSONObject log = find(logType, test);
			if (log != null) {
				return log;
			}
		}
		throw new AssertionError("No " + logType + " log arrived");
	}

	/** A log of this type that has arrived and passes the test, or null. */
	public JSONObject find(String logType, Predicate<JSONObject> test) throws IOException {
		try (Stream<Path> files = Files.list(dir.resolve("data"))) {
			for (Path meta : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".meta"))::iterator) {
				String body = new String(Files.readAllBytes(Paths.get(meta.toString().replace(".meta", ".body"))), "UTF-8").trim();
				JSONArray logs = body.startsWith("[") ? new JSONArray(body) : body.startsWith("{") ? new JSONArray().put(new JSONObject(body)) : new JSONArray();
				for (int i = 0; i < logs.length(); i++) {
					JSONObject log = logs.getJSONObject(i);
					if (logType.equals(log.optString("logtype")) && test.test(log)) {
						return log;
					}
				}
			}
		}
		return null;
	}

	public void stop() throws IOException {
		server.stop();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
