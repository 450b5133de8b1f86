/*
 * Checks that AgentManager.initAgent loads the agent's state file and that
 * ServiceConfigurationsDataUpdater rewrites it from the console's reply. The test writes a state
 * file with forwarding type FILE under a temporary home's logs directory and makes the
 * StandInAgent's console answer with KAFKA. It then runs main in a child JVM whose working
 * directory is home/bin, so ../logs resolves to that state directory. Finally it reads the file
 * back and expects KAFKA.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.v2.config.StandInAgent;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The agent keeps its console configuration in ../logs/serviceconfigurations.json, so the agent
 * runs in a JVM of its own (main below) started in a temporary home's bin directory.
 */
public class ServiceConfigurationsRefreshTest {

	/**
	 * Runs only in the child JVM: it registers the service, initialises the agent, and runs the
	 * updater once in this thread.
	 */
	public static void main(String[] args) throws Exception {
		AgentManager.registerService("refreshsvc");
		boolean inited = AgentManager.initAgent();
		ServiceConfigurationsDataUpdater.getInstance().run();
		// The exit code carries initAgent's result back to the test, which asserts 0.
		System.exit(inited ? 0 : 1);
	}

	@Test
	public void initAgentLoadsTheStateFileAndTheUpdaterRefreshesIt() throws Exception {
		StandInAgent standIn = new StandInAgent(new org.json.JSONObject());
		Path home = standIn.dir;
		try {
			// The state file names the console; the console's reply changes the forwarding type.
			standIn.settings.put("console", new org.json.JSONObject().put("configurations", new org.json.JSONObject(configurations(standIn, "KAFKA").toString())));
			Path stateFile = Files.createDirectories(home.resolve("logs")).resolve("serviceconfigurations.json");
			Files.write(stateFile, configurations(standIn, "FILE").toString().getBytes(StandardCharsets.UTF_8));
			Process agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
					ServiceConfigurationsRefreshTest.class.getName()).directory(Files.createDirectories(home.resolve("bin")).toFile())
					.redirectErrorStream(true).redirectOutput(home.resolve("agent.log").toFile()).start();
			// The 20-second bound makes a hung child fail the test instead of blocking it.
			assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, agent.exitValue());
			JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8));
			assertEquals("KAFKA", state.getJSONObject("refreshsvc").getString("MESSAGE_FORWARDING_TYPE"));
		} finally {
			standIn.stop();
		}
	}

	private static JSONObject configurations(StandInAgent standIn, String forwardingType) {
		JSONObject commonConf = new JSONObject().put("brokerList", new com.zoho.logs.common.jsonorg.JSONArray().put("127.0.0.1:9092")).put("datacenter_id", 1)
				.put("kafka_producer_max_size_per_batch", 524288).put("kafka_producer_max_request_size", 1048576)
				.put("kafka_producer_compression_type", "none").put("kafka_producer_num_msg_per_batch", 500);
		JSONObject service = new JSONObject().put("ORG_ID", "1001").put("SERVICE_ID", 2001).put("CONSOLE_URL", standIn.server.baseUrl())
				.put("MESSAGE_FORWARDING_TYPE", forwardingType);
		return new JSONObject().put("commonConf", commonConf).put("logTypes", new JSONObject().put("application", 11)).put("refreshsvc", service);
	}
}
