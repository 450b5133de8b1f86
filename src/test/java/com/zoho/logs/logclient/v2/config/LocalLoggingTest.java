package com.zoho.logs.logclient.v2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * local.logging=true: LogAPI.log writes CSV into logs.directory and nothing reaches the server. Needs a
 * JVM of its own (the agent reads logging.properties once).
 */
public class LocalLoggingTest {
	private static StandInAgent agent;

	@BeforeClass
	public static void startAgent() throws Exception {
		agent = StandInAgent.demoAgent(new JSONObject().put("orders", new JSONObject().put("id", 1).put("transport", "UDP")),
				"local.logging=true");
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	@Test
	public void eventsWrittenAsCsv() throws Exception {
		for (int n = 1; n <= 2; n++) {
			ZLMap event = new ZLMap();
			event.put("message", "order " + n);
			event.put("n", n);
			event.put("paid", true);
			assertTrue(LogAPI.log("orders", event));
		}
		List<String> lines = Files.readAllLines(agent.dir.resolve("logs/demo-demoservice-orders0.txt"));
		// The head lists the log type's CSV columns (none for this type); fields outside them follow as key=value.
		assertEquals("_CUSTOM_FIELDS", lines.get(0));
		assertTrue(lines.toString(), lines.get(2).contains(" \"message=order 2\" n=2 ") && lines.get(2).contains(" paid=true "));
		assertTrue(agent.stored("").isEmpty());
	}
}
