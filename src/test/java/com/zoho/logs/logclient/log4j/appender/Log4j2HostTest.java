/*
 * Configures log4j 2 from the example log4j2.xml and checks that events from four loggers reach
 * the host agent. The events are logged directly, behind an Async appender, and through the
 * loggers under example.log4j2.jul. The request ID set on LogClientThreadLocal is expected on the
 * direct event.
 */
package com.zoho.logs.logclient.log4j.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.config.StandInAgent;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** log4j 2 as the host: example/hosts/log4j2.xml. Needs a JVM of its own. */
public class Log4j2HostTest {

	private static StandInAgent host;

	@BeforeClass
	public static void start() throws Exception {
		host = StandInAgent.hosts();
		// The property has to be set before the first LogManager call in this JVM, since log4j 2
		// reads it when it initializes.
		System.setProperty("log4j2.configurationFile", StandInAgent.HOSTS.resolve("log4j2.xml").toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		// log4j 2 and its appenders, the async one included, are shut down while the host is still
		// running.
		LogManager.shutdown();
		host.stop();
	}

	@Test
	public void eventsReachTheLogServerDirectlyAndBehindAsync() throws Exception {
		LogClientThreadLocal.setRequestID("req-log4j2");
		LogManager.getLogger("example.log4j2").error("direct", new IllegalStateException("broken"));
		LogManager.getLogger("example.log4j2.async").warn("through async");
		LogManager.getLogger("example.log4j2.jul").warn("bridged");
		LogManager.getLogger("example.log4j2.jul.async").warn("bridged through async");

		JSONObject direct = host.await("log4j2", log -> log.optString("message").equals("direct"));
		assertEquals(getClass().getName(), direct.getString("class_name"));
		// The method is the test method itself, so location is taken from the call site.
		assertEquals("eventsReachTheLogServerDirectlyAndBehindAsync", direct.getString("method"));
		assertEquals("APPLICATION", direct.getString("_zl_category"));
		assertEquals("req-log4j2", direct.getString("req_id"));
		assertTrue(direct.has("line_no"));
		assertTrue(direct.getString("throwable").contains("broken"));
		// Without includeLocation the Async appender's events carry no caller.
		assertEquals("example.log4j2.async", host.await("log4j2", log -> log.optString("message").equals("through async")).getString("logger"));
		// The two example.log4j2.jul loggers are expected to arrive as application logs. The first
		// carries the calling class, the async one its logger name.
		assertEquals(getClass().getName(), host.await("application", log -> log.optString("message").equals("bridged")).getString("class_name"));
		assertEquals("example.log4j2.jul.async", host.await("application", log -> log.optString("message").equals("bridged through async")).getString("logger_name"));
	}
}
