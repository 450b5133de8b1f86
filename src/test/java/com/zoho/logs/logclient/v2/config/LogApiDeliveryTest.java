package com.zoho.logs.logclient.v2.config;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LogAPI.log against the log-server stand-in, one JVM-wide agent: each log type gets its transport from
 * the stand-in's per-log-type override. Needs a JVM of its own (the agent reads logging.properties once).
 */
public class LogApiDeliveryTest {
	private static StandInAgent agent;

	@BeforeClass
	public static void startAgent() throws Exception {
		JSONObject logTypes = new JSONObject();
		String[][] transports = {{"udp", "UDP"}, {"http", "HTTP"}, {"httpsync", "HTTP_SYNC"}, {"filedisk", "FILE_DISK"},
				{"filedisksync", "FILE_DISK_SYNC"}, {"filememory", "FILE_MEMORY"}, {"filememorysync", "FILE_MEMORY_SYNC"},
				{"lz4", "FILE_DISK_SYNC"}, {"zstd", "FILE_MEMORY_SYNC"}, {"gzip", "FILE_MEMORY_SYNC"}};
		for (int i = 0; i < transports.length; i++) {
			logTypes.put(transports[i][0], new JSONObject().put("id", 100 + i).put("transport", transports[i][1]));
		}
		agent = StandInAgent.demoAgent(logTypes, "override.lz4.compression.type=LZ4", "override.zstd.compression.type=ZSTD",
				"override.gzip.compression.type=GZIP", "config.refresh=false");
		// The first pull, which the agent's schedule would run two minutes after start.
		AgentDynamicConfigManager.refreshFromServer();
		assertTrue(AgentConfigManager.isAgentdynamicConfigAvailable());
		// The agent's first upload run, whose one-off scan of the upload folder gives every file it finds
		// closed five more minutes: run it before this run's files exist, not while the first one closes.
		StandInAgent.uploadRun();
		// The timed transports get their events now, so that their waits overlap. HTTP posts every 5 s;
		// spool and memory files rotate after minutes, but a transport change retires their source at
		// once, which closes the file for upload.
		for (String logType : new String[] {"http", "filedisk", "filememory"}) {
			agent.logTwo(logType);
		}
		agent.settings.getJSONObject("logTypes").getJSONObject("filedisk").put("transport", "UDP");
		agent.setTransport("filememory", "UDP");
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	@Test
	public void udp() throws Exception {
		agent.sent("udp", "udp");
	}

	@Test
	public void http() throws Exception {
		agent.arrived("http", "httplogapiInternal");
	}

	@Test
	public void httpSync() throws Exception {
		agent.sent("httpsync", "httplogapiInternal");
	}

	@Test
	public void fileDiskSpoolsThenUploads() throws Exception {
		agent.arrived("filedisk", "uploadAgentInternal", StandInAgent::uploadRun);
	}

	@Test
	public void fileDiskSync() throws Exception {
		agent.sent("filedisksync", "uploadAgentInternal", StandInAgent::uploadRun);
	}

	@Test
	public void fileMemoryUploadsUnderItsFileName() throws Exception {
		agent.arrived("filememory", "uploadAgentInternal");
		assertTrue(agent.stored("uploadAgentInternal").stream()
				.anyMatch(meta -> StandInAgent.read(meta).contains("filename: demo_demoservice_filememory_")));
	}

	@Test
	public void fileMemorySync() throws Exception {
		agent.sent("filememorysync", "uploadAgentInternal");
	}

	@Test
	public void compressedFiles() throws Exception {
		for (String compression : new String[] {"lz4", "zstd", "gzip"}) {
			agent.logTwo(compression);
		}
		agent.arrived("lz4", "uploadAgentInternal", StandInAgent::uploadRun);
		agent.arrived("zstd", "uploadAgentInternal");
		agent.arrived("gzip", "uploadAgentInternal");
	}
}
