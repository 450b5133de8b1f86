/*
 * Checks that restarting the server replays nothing. The test starts the server, sends three
 * application records and one compressed record, stops it and checks the finished gzip file. It
 * then starts again on the same directory and ports, sends one more record, and asserts the
 * application file holds each record exactly once. After each test the fixture is stopped and its
 * directory deleted.
 */
package com.zoho.logs.manager;

import com.zoho.logs.logclient.v2.config.StandInAgent;

import org.junit.After;
import org.junit.Test;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;

/**
 * Records that went through the MMAP queues before a restart of the server are not delivered
 * again after it.
 */
public class LogManagerServerRestartTest {
	private static final String HEADER = "{\"servicename\":\"svc\",\"logtype\":\"application\",\"account\":\"acc\",\"appip\":\"10.0.0.9\",\"orgid\":\"7\",\"header\":\"\"}";
	private final IngestServerFixture server;

	public LogManagerServerRestartTest() throws Exception {
		server = new IngestServerFixture();
	}

	@After
	public void cleanUp() throws Exception {
		server.stop();
		server.delete();
	}

	private String written() {
		return String.join("", server.read("application_10.0.0.9_acc"));
	}

	@Test
	public void restartDeliversNothingTwice() throws Exception {
		server.start();
		server.sendTcp(HEADER, false, "r1", "r2", "r3");
		StandInAgent.await("r3", () -> written().endsWith("r3 \"-#EOL#-\"\n"));
		// Same header but with the compressed log type, whose writer produces the gzip file.
		server.sendTcp(HEADER.replace("application", "compressed"), false, "c1");
		Thread.sleep(1000);
		server.stop();
		// A normal stop finishes the open compressed upload file.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(
				Files.walk(server.logs.toPath()).filter(p -> p.toString().endsWith(".gz")).findFirst().get().toFile()))) {
			// The record is stored framed: a 4-byte length of 2, then "c1".
			assertEquals("\0\0\0\2c1", new String(in.readAllBytes()));
		}
		server.start();
		server.sendTcp(HEADER, false, "r4");
		StandInAgent.await("r4", () -> written().endsWith("r4 \"-#EOL#-\"\n"));
		// The extra wait after r4 gives any replayed record time to reach the file before the
		// final comparison.
		Thread.sleep(1500);
		assertEquals("r1 \"-#EOL#-\"\nr2 \"-#EOL#-\"\nr3 \"-#EOL#-\"\nr4 \"-#EOL#-\"\n", written());
	}
}
