/*
 * Runs JUL with the handlers named in the example logging.properties and checks what reaches the
 * host agent and the files in its logs folder. The checks cover parameters, throwable, caller
 * class, request and user fields, custom fields, a rewrite logger, the agent's own records, a
 * custom handler, and GC logs.
 */
package com.zoho.logs.logclient.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.config.StandInAgent;

import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JUL as the host: the handlers named in example/hosts/logging.properties. Needs a JVM of its own. */
public class JULHostTest {

	private static StandInAgent host;

	@BeforeClass
	public static void start() throws Exception {
		host = StandInAgent.hosts();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void recordsOfTheConfiguredHandlersReachTheLogServer() throws Exception {
		LogClientThreadLocal.setRequestID("req-jul");
		// The user info's number and the custom field for the application log type are expected
		// back as zuid 42 and tenant acme.
		LogClientThreadLocal.setUserInfo("ticket", 42L);
		LogClientThreadLocal.addCustomField("application", "tenant", "acme");
		LogRecord record = new LogRecord(Level.WARNING, "disk {0} is {1}% full");
		// The parameters are expected as message_params in their order, the string and the number
		// each keeping its type.
		record.setParameters(new Object[] { "sda", 93 });
		record.setThrown(new IllegalStateException("no space"));
		Logger.getLogger("example.jul").log(record);
		Logger.getLogger("example.rewrite").info("/old -> /new");
		Logger.getLogger("com.zoho.logs.logclient.hosttest").info("agent's own record");

		JSONObject app = host.await("application", log -> log.optString("message").startsWith("disk"));
		assertEquals("sda", app.getJSONArray("message_params").getJSONObject(0).getString("value"));
		assertEquals(93, app.getJSONArray("message_params").getJSONObject(1).getInt("value"));
		assertTrue(app.getString("throwable").contains("no space"));
		assertEquals(getClass().getName(), app.getString("class_name"));
		assertEquals("req-jul", app.getString("req_id"));
		assertEquals(42, app.getLong("zuid"));
		assertEquals("acme", app.getString("tenant"));
		// A {0,json} placeholder with a list argument is expected to still yield message_params.
		Logger.getLogger("example.jul").log(Level.INFO, "iptoUpload : {0,json}", java.util.Arrays.asList("10.0.0.1"));
		assertTrue(host.await("application", log -> log.optString("message").startsWith("iptoUpload")).has("message_params"));
		// Records of example.rewrite arrive as their own rewrite log type, with the message
		// unchanged.
		assertEquals("/old -> /new", host.await("rewrite", log -> true).getString("message"));
		host.await("application", log -> log.optString("message").equals("agent's own record"));
		// The record of the agent's own logger is expected both in the application logs and in
		// zlogsagent0.txt.
		assertTrue(new String(Files.readAllBytes(host.logsDir().resolve("zlogsagent0.txt")), "UTF-8").contains("agent's own record"));
		String server = new String(Files.readAllBytes(host.logsDir().resolve("server0.txt")), "UTF-8");
		// server0.txt is expected to start with a column header line and to hold the request ID in
		// quotes and the message with its parameters filled in.
		assertTrue(server, server.startsWith("TIMESTAMP REQ_ID THREAD_ID") && server.contains("\"req-jul\"") && server.contains("disk sda is 93% full"));
	}

	@Test
	public void customLogHandlerWritesTheFileOfItsLogType() throws Exception {
		// Created in code; "custom.pattern" of logging.properties names the file.
		CustomLogHandler handler = new CustomLogHandler("unused%g.txt", "custom", "message");
		handler.publish(new LogRecord(Level.INFO, "a raw line"));
		handler.close();
		// The file is expected to hold a MESSAGE header line, the raw message, and an empty line.
		assertEquals("MESSAGE\na raw line\n\n", new String(Files.readAllBytes(host.logsDir().resolve("custom0.txt")), "UTF-8"));
	}

	@Test
	public void garbageCollectionsGiveGcLogs() throws Exception {
		Logger.getLogger("example.jul").info("application started");
		// System.gc() is expected to show up as a gc log whose cause names it and whose type is
		// major.
		System.gc();
		assertEquals("major", host.await("gc", log -> log.getString("cause").equals("System.gc()")).getString("gc_type"));
	}
}
