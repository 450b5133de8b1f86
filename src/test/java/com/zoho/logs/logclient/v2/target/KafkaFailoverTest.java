package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.kafka.KafkaTestBroker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * When the broker of a KAFKA log type stops, the events already handed to the producer fail, wait in the target's
 * failed queue and go with the later ones to the disk spool file (uploaded once that file rotates). Starts and
 * stops a broker of its own through scripts/kafka.sh; needs a JVM of its own (see StandInAgent).
 */
public class KafkaFailoverTest {

	private static final String PADDING = String.join("", Collections.nCopies(300, "0123456789"));

	@Test
	public void eventsSentWhileTheBrokerIsDownGoToTheSpoolFile() throws Exception {
		KafkaTestBroker broker = KafkaTestBroker.startPrivate();
		StandInAgent host = null;
		try {
			// Up front, so that the target's first send does not wait on the topic's creation.
			broker.createTopic("app", 1);
			// Records fail after two seconds; and a small producer buffer, filled by the undeliverable records, holds the next
			// send until they have failed (well within max.block.ms, so that send never fails on its own, out of order), and
			// that send then fails over at once rather than at the agent's next poll (5 s).
			JSONObject overrides = new JSONObject().put("delivery.timeout.ms", 2000).put("request.timeout.ms", 1000)
					.put("max.block.ms", 5000).put("buffer.memory", 16384);
			host = StandInAgent.kafka(broker.bootstrap, new JSONObject()
					.put("application", new JSONObject().put("id", 11).put("topic", "app").put("transport", "KAFKA")), overrides);
			LogAPI.log("application", event("up"));
			broker.read("app", 1); // the target is open
			broker.kill();

			// About 3 KB each, so the spool file's 8 KB buffer reaches the disk after a few of them.
			List<String> expected = Arrays.asList("down-0", "down-1", "down-2", "down-3", "down-4");
			List<String> spooled = null;
			for (int i = 0; i < 60; i++) {
				LogAPI.log("application", event("down-" + i));
				Thread.sleep(300);
				spooled = host.spooled().stream().map(record -> record.getString("message")).collect(Collectors.toList());
				if (spooled.size() >= expected.size()) {
					break;
				}
			}
			assertEquals(expected, spooled.subList(0, Math.min(spooled.size(), expected.size())));
		} finally {
			if (host != null) {
				host.stop();
			}
			broker.stop();
		}
	}

	private static ZLMap event(String message) {
		ZLMap event = new ZLMap();
		event.put("message", message);
		event.put("padding", PADDING);
		return event;
	}
}
