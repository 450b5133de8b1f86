package com.zoho.logs.logclient.v2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.listener.ThrottlingLogListener;
import com.zoho.logs.logclient.v2.loglevel.LoggingFrameWork;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent's jobs around delivery, against the log-server stand-in: shortening, the console's push,
 * rejecting a bad configuration, metrics, reverting a server-set level. Needs a JVM of its own (the
 * agent reads logging.properties once) and UDP port 6111 free (the push listener's fixed port).
 */
public class LogApiAgentTest {
	private static StandInAgent agent;

	@BeforeClass
	public static void startAgent() throws Exception {
		JSONObject logTypes = new JSONObject();
		for (String logType : new String[] {"udp", "oversize", "pushed", "rejected", "metricbeat"}) {
			// The ids run from 1 to 5 because the object grows with each put: udp gets 1, oversize
			// 2 and metricbeat 5.
			logTypes.put(logType, new JSONObject().put("id", logTypes.length() + 1).put("transport", "UDP"));
		}
		agent = StandInAgent.demoAgent(logTypes);
		// The first pull, which the agent's schedule would run two minutes after start.
		AgentDynamicConfigManager.refreshFromServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	@Test
	public void oversizeEventShortened() throws Exception {
		ZLMap event = new ZLMap();
		event.put("message", "big");
		// A new char array is filled with '\0', so the replace turns it into 100,000 'x'
		// characters, far past what one event may carry.
		event.put("attachment", new String(new char[100_000]).replace('\0', 'x'));
		LogAPI.log("oversize", event);
		StandInAgent.await("oversize", () -> !agent.events("udp", "oversize").isEmpty());
		JSONObject shortened = agent.events("udp", "oversize").get(0);
		assertEquals("big", shortened.getString("message"));
		assertFalse(shortened.has("attachment"));
		assertEquals("truncated_log", shortened.getJSONArray("_zl_tag").getString(0));
		// The dropped key is listed in _zl_meta, and the test expects the value 2 for it.
		assertEquals(2, shortened.getJSONObject("_zl_meta").getInt("attachment"));
	}

	@Test
	public void pushTriggersRefresh() throws Exception {
		agent.settings.getJSONObject("logTypes").getJSONObject("pushed").put("transport", "HTTP_SYNC");
		// Counts the pulls made so far, so the wait below sees a new pull and not the one made at
		// startup.
		int pulls = agent.stored("getAgentConfiguration").size();
		agent.server.push("true");
		StandInAgent.await("refresh", () -> agent.stored("getAgentConfiguration").size() > pulls);
		// The transport changes only after the pulled configuration has been applied, so a second
		// wait is needed after the pull itself.
		StandInAgent.await("new transport", () -> AgentConfigManager.getTransportMechanism(key("pushed")) == AgentConfig.TransportMechanism.HTTP_SYNC);
		agent.sent("pushed", "httplogapiInternal");
	}

	@Test
	public void badTransportNameRejected() throws Exception {
		try {
			// The name matches no transport, so the agent must keep the log type on UDP.
			agent.setTransport("rejected", "CARRIER_PIGEON");
			assertEquals(AgentConfig.TransportMechanism.UDP, AgentConfigManager.getTransportMechanism(key("rejected")));
		} finally {
			// The finally block restores a valid transport, so later pulls by any test get valid
			// settings even if the assertion fails.
			agent.setTransport("rejected", "UDP");
		}
		agent.sent("rejected", "udp");
	}

	@Test
	public void metricsSentAsMetricbeatEvents() throws Exception {
		// The first report of this counter is expected to carry a count and a delta of 5 each.
		LogAPI.metricCount(Collections.singletonMap("name", "orders_placed"), 5);
		LogAPI.sendMetrics();
		StandInAgent.await("metricbeat", () -> agent.events("udp", "metricbeat").stream()
				.anyMatch(e -> e.optString("name").equals("orders_placed") && e.getLong("count") == 5 && e.getLong("delta") == 5));
		// The drop counter a throttling listener keeps stays registered through quiet rounds, so later drops are reported.
		Map<String, ProjectServiceLogTypeNames> tag = Collections.singletonMap("id", key("throttled"));
		// The listener is built only for what it registers; the reference is not kept.
		new ThrottlingLogListener(key("throttled"));
		Counter drops = AgentMetricsRegistry.getOrAddCounter("MessageDrop", "Throttling", "count", tag);
		for (int round = 0; round < 3; round++) {
			LogAPI.sendMetrics();
		}
		// The same instance after three rounds shows that the counter was neither removed nor
		// replaced while nothing was reported.
		assertSame(drops, AgentMetricsRegistry.getOrAddCounter("MessageDrop", "Throttling", "count", tag));
	}

	@Test
	public void agentMetricsUploaded() throws Exception {
		agent.log("udp", 3);
		// Nothing is awaited after this call: the upload request is expected to be stored by the
		// time it returns.
		AgentMetrics.updateStats();
		List<Path> uploads = agent.stored("uploadAgentMetricsInternal");
		assertFalse(uploads.isEmpty());
		// The last upload is read because it follows the three events logged above. Its body sits
		// beside the .meta file and is form-encoded, so it is decoded before the JSON text is
		// searched.
		String form = URLDecoder.decode(StandInAgent.read(Path.of(uploads.get(uploads.size() - 1).toString().replace(".meta", ".body"))), "UTF-8");
		assertTrue(form, form.contains("\"logtype\":\"udp\""));
	}

	@Test
	public void serverLevelChangeOnJulIsReverted() throws Exception {
		// The agent finds JUL only with --add-opens java.base/java.lang=ALL-UNNAMED (JDK 16+).
		assumeTrue(LoggingFrameWork.JUL.isInitialized());
		Logger logger = Logger.getLogger("standin.levelchange");
		// A one-second expiry lets the revert happen well inside await's 20-second limit.
		JSONObject change = new JSONObject().put("targetLevel", "FINE").put("expireTimeInMS", 1000)
				.put("logLevelModificationRequestedTime", System.currentTimeMillis());
		agent.settings.put("dynamicConfig", new JSONObject().put("commonLogLevelModification", new JSONObject().put(logger.getName(), change)));
		AgentDynamicConfigManager.refreshFromServer();
		// Checked at once: refreshFromServer applies the level change before it returns.
		assertEquals(Level.FINE, logger.getLevel());
		// A null level means the logger has no level of its own again and inherits its parent's.
		StandInAgent.await("revert", () -> logger.getLevel() == null);
	}

	@Test
	public void serverLevelChangeOnLog4jIsReverted() throws Exception {
		// The logger is fetched before the check because fetching it loads the log4j Logger class,
		// which the check depends on.
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("standin.log4jlevelchange");
		// The agent finds log4j once its Logger class is loaded (and, as for JUL, with --add-opens).
		assumeTrue(LoggingFrameWork.LOG4J.isInitialized());
		JSONObject change = new JSONObject().put("targetLevel", "FINE").put("expireTimeInMS", 1000)
				.put("logLevelModificationRequestedTime", System.currentTimeMillis());
		agent.settings.put("dynamicConfig", new JSONObject().put("commonLogLevelModification", new JSONObject().put(logger.getName(), change)));
		AgentDynamicConfigManager.refreshFromServer();
		// The FINE requested by the server shows up as DEBUG in log4j.
		assertEquals(org.apache.log4j.Level.DEBUG, logger.getLevel());
		// The logger had no level of its own, so after the revert it inherits again.
		StandInAgent.await("revert", () -> logger.getLevel() == null);
	}

	private static ProjectServiceLogTypeNames key(String logType) {
		return new ProjectServiceLogTypeNames("demo", "demoservice", logType);
	}
}
