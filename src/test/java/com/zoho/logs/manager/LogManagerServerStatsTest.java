package com.zoho.logs.manager;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.logs.manager.executor.LogManagerExecutorUtil;
import com.zoho.logs.manager.queue.QueueManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ingest server started in this JVM, as a host runs it (its state is static and it has no stop,
 * so this class needs a JVM of its own), fed over TCP and read back through the stats calls.
 * MMAP queues work here without the --add-opens flags (SO_REUSEPORT and the unmap fall back).
 */
public class LogManagerServerStatsTest {
	private static final String JSON = "{\"servicename\":\"svc\",\"logtype\":\"application\",\"account\":\"acc\",\"appip\":\"10.0.0.1\",\"orgid\":\"7\",\"header\":\"\"}";
	private static IngestServerFixture server;

	@BeforeClass
	public static void start() throws Exception {
		server = new IngestServerFixture();
		System.setProperty("java.util.logging.config.file", new File(server.dir, "logging.properties").getPath());
		java.util.logging.LogManager.getLogManager().readConfiguration();
		LogManagerServer.main(new String[] {new File(server.dir, "logmanager.yaml").getPath(), "" + server.tcp,
				"" + server.udp, "" + server.syslog, new File(server.dir, "queue").getPath(), "1"});
	}

	@AfterClass
	public static void delete() throws Exception {
		server.delete();
	}

	@Test
	public void statsReportTheTraffic() throws Exception {
		server.sendTcp(JSON, false, "one", "two");
		server.sendTcp("svc:acc:access:h:10.0.0.2", false, "three");
		StandInAgent.await("the stats", () -> LogManagerExecutorUtil.getLogServerStats().getLong("write_count") >= 3
				&& QueueManager.getstats().optLong("totalMessageBytes") >= 6);

		JSONObject totals = LogManagerExecutorUtil.getLogServerStats();
		assertEquals(totals.toString(), 3, totals.getLong("read_count"));
		assertEquals(totals.toString(), 3, totals.getLong("write_count"));

		Map<String, Long> written = new HashMap<>();
		JSONArray executors = LogManagerExecutorUtil.getLogManagerStats().getJSONArray("logserver_stats");
		for (int i = 0; i < executors.length(); i++) {
			JSONArray managers = executors.getJSONObject(i).getJSONArray("uniqKey");
			// An executor that wrote shows when it last did.
			assertTrue(executors.toString(), managers.length() == 0 || !"--".equals(executors.getJSONObject(i).getString("lastWriteSuccessTime")));
			for (int j = 0; j < managers.length(); j++) {
				JSONObject lm = managers.getJSONObject(j);
				written.put(lm.getString("logmanager_key"), lm.getLong("write_count"));
			}
		}
		assertEquals(2L, (long) written.get("svc_10.0.0.1_acc_application_7_plain"));
		assertEquals(1L, (long) written.get("svc_10.0.0.2_acc_access_csv"));

		// Only the application type has queue_type 2: its two records went through the MMAP queue.
		JSONObject queues = QueueManager.getstats();
		assertTrue(queues.toString(), queues.getBoolean("mmapqueue_enabled"));
		assertEquals(queues.toString(), 2, queues.getLong("totalMessagesOffered"));
		assertEquals(queues.toString(), 6, queues.getLong("totalMessagesBytesOffered"));
		assertEquals(queues.toString(), 6, queues.getLong("totalMessageBytes"));
	}
}
