/*
 * Loads the example log4j.properties, points its File appender into the host agent's logs folder,
 * and checks that events reach both the agent and that file. Also covers one event sent on to JUL
 * and one coming from JUL through the bridge manager.
 */
package com.zoho.logs.logclient.log4j.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.bridge.JULToLog4jBridgeLogManager;
import com.zoho.logs.logclient.v2.config.StandInAgent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** log4j 1 as the host: example/hosts/log4j.properties. Needs a JVM of its own. */
public class Log4jHostTest {

	private static StandInAgent host;
	private static Path file;

	@BeforeClass
	public static void start() throws Exception {
		host = StandInAgent.hosts();
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(StandInAgent.HOSTS.resolve("log4j.properties"))) {
			properties.load(in);
		}
		file = host.logsDir().resolve("log4j.log");
		// The file path is swapped in before configure, so the appender writes where the test can
		// read it.
		properties.setProperty("log4j.appender.File.File", file.toString());
		PropertyConfigurator.configure(properties);
	}

	@AfterClass
	public static void stop() throws Exception {
		LogManager.shutdown();
		host.stop();
	}

	@Test
	public void eventsReachTheLogServerAndTheRollingFile() throws Exception {
		LogClientThreadLocal.setRequestID("req-log4j");
		Logger logger = Logger.getLogger("example.log4j");
		logger.info("buffered");
		// The INFO event is expected to stay out of the file until the ERROR event arrives, after
		// which both are written.
		assertFalse(new String(Files.readAllBytes(file), "UTF-8").contains("buffered"));
		logger.error("failed", new IllegalStateException("broken"));
		String written = new String(Files.readAllBytes(file), "UTF-8");
		assertTrue(written, written.contains("buffered") && written.contains("failed"));
		// This logger's event is expected to be handed to JUL and to arrive as an application log
		// naming the calling class.
		Logger.getLogger("example.log4j.tojul").warn("to jul");

		JSONObject failed = host.await("log4j", log -> log.optString("message").equals("failed"));
		// class_name is the test class, so location comes from the caller. req_id comes from the
		// LogClientThreadLocal value set at the start.
		assertEquals(getClass().getName(), failed.getString("class_name"));
		assertEquals("APPLICATION", failed.getString("_zl_category"));
		assertEquals("req-log4j", failed.getString("req_id"));
		assertTrue(failed.getString("throwable").contains("broken"));
		assertEquals(getClass().getName(), host.await("application", log -> log.optString("message").equals("to jul")).getString("class_name"));

		// What -Djava.util.logging.manager=...JULToLog4jBridgeLogManager has the JVM do at start.
		new JULToLog4jBridgeLogManager().readConfiguration();
		java.util.logging.Logger.getLogger("example.jul").warning("from jul");
		// After the bridge reads its configuration, a JUL record comes back as a log4j log under
		// its JUL logger name.
		assertEquals("example.jul", host.await("log4j", log -> log.optString("message").equals("from jul")).getString("logger"));
	}
}
