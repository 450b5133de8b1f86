package com.zoho.logs.logclient.v2.config;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A send failure on the HTTP transport (its queue over the threshold) fails over to a disk spool file,
 * and the HTTP target takes over again at its retry, 60 s later. Needs a JVM of its own (the agent
 * reads logging.properties once); takes about 75 s.
 */
public class LogApiFailoverTest {
	private static StandInAgent agent;

	@BeforeClass
	public static void startAgent() throws Exception {
		agent = StandInAgent.demoAgent(new JSONObject().put("failover", new JSONObject().put("id", 1).put("transport", "HTTP")),
				"override.failover.queue.size=10", "config.refresh=false");
		AgentDynamicConfigManager.refreshFromServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	private static List<Integer> numbers(String pathPrefix) throws Exception {
		return agent.events(pathPrefix, "failover").stream().map(event -> event.getInt("n")).sorted().collect(Collectors.toList());
	}

	@Test
	public void sendFailureFailsOverToDiskAndRecovers() throws Exception {
		agent.log("failover", 1);
		// The new routing unit polls at once (nothing yet), then every 5 s while idle: at 5 s it sends
		// event 1; at 7 s the burst fills its queue (10) over the threshold (5), which fails the send at
		// its run at 10 s.
		Thread.sleep(7000);
		for (int n = 2; n <= 11; n++) {
			agent.log("failover", n);
		}
		// The spool file is closed for upload when the HTTP target takes over again.
		StandInAgent.await("upload of the spool file", 90, () -> {
			StandInAgent.uploadRun();
			return numbers("uploadAgentInternal").size() == 10;
		});
		assertEquals(List.of(2, 3, 4, 5, 6, 7, 8, 9, 10, 11), numbers("uploadAgentInternal"));
		assertEquals(List.of(1), numbers("httplogapiInternal"));
		agent.log("failover", 12);
		StandInAgent.await("event after recovery", () -> numbers("httplogapiInternal").contains(12));
	}
}
