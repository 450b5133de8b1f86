package com.zoho.logs.logclient.v2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.luben.zstd.ZstdInputStream;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4BlockInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.logserver.LogServerStandIn;

/**
 * Test side of one agent per JVM: starts the log-server stand-in, writes logging.properties for it
 * and lets AgentConfigManager read that file (as the context class loader's resource), then reads back
 * the events the stand-in stored.
 */
final class StandInAgent {
	final Path dir;
	final JSONObject settings;
	final LogServerStandIn server;

	StandInAgent(JSONObject logTypes, String... properties) throws Exception {
		dir = Files.createTempDirectory("standin-agent");
		settings = new JSONObject().put("httpPort", 0).put("udpPort", 0).put("project", "demo").put("service", "demoservice")
				.put("orgID", 1001).put("serviceID", 2001).put("logTypes", logTypes);
		server = LogServerStandIn.start(settings, dir.resolve("data"));
		StringBuilder props = new StringBuilder();
		props.append("com.zoho.logs.config.project.name=demo\ncom.zoho.logs.config.service.name=demoservice\n")
				.append("com.zoho.logs.config.log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener\n")
				.append("com.zoho.logs.config.authentication.mechanism=NONE\ncom.zoho.logs.config.dev.account.regex=.*\n")
				.append("com.zoho.logs.config.logtype.gc.enabled=false\n")
				.append("com.zoho.logs.config.zlogs.domain=").append(server.baseUrl()).append('\n')
				.append("com.zoho.logs.config.logs.directory=").append(dir.resolve("logs")).append('\n');
		for (String property : properties) {
			props.append("com.zoho.logs.config.").append(property).append('\n');
		}
		Files.write(dir.resolve("logging.properties"), props.toString().getBytes(StandardCharsets.UTF_8));
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		try (URLClassLoader withProperties = new URLClassLoader(new URL[] {dir.toUri().toURL()}, loader)) {
			thread.setContextClassLoader(withProperties);
			Class.forName(AgentConfigManager.class.getName(), true, AgentConfigManager.class.getClassLoader());
		} finally {
			thread.setContextClassLoader(loader);
		}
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
	List<Path> stored(String pathPrefix) throws Exception {
		try (Stream<Path> files = Files.list(dir.resolve("data"))) {
			return files.filter(p -> p.getFileName().toString().matches("\\d+-" + pathPrefix + ".*\\.meta")).sorted().collect(Collectors.toList());
		}
	}

	void stop() throws Exception {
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

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void await(String what, Check condition) throws Exception {
		await(what, 20, condition);
	}

	static void await(String what, int seconds, Check condition) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.ok(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}
}
