/*
 * Starts one child server for all tests, sends data on its TCP, UDP and syslog listeners, and
 * polls the log directory until the expected files appear. Each test uses its own appip last octet
 * (1 to 8), so file names stay apart and no test reads another's output, whatever the run order.
 * Most checks go through await, which waits for non-empty files. The UDP and gzip checks read raw
 * bytes through latin1.
 */
package com.zoho.logs.manager;

import com.zoho.logs.logclient.v2.config.StandInAgent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ingest server as LogManagerServer starts it, fed over TCP, UDP and syslog-over-TCP, checked
 * on the files its writers leave.
 */
public class LogManagerServerTest {
	/**
	 * The %s is the log type and %d the last octet of the appip.
	 */
	private static final String JSON = "{\"servicename\":\"svc\",\"logtype\":\"%s\",\"account\":\"acc\",\"appip\":\"10.0.0.%d\",\"orgid\":\"7\",\"header\":\"\"}";
	private static IngestServerFixture server;

	@BeforeClass
	public static void start() throws Exception {
		server = new IngestServerFixture();
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		server.delete();
	}

	/**
	 * Waits until at least files matching files exist and none is still empty (a file just created
	 * has no content yet), then reads them once more.
	 */
	private static List<String> await(String part, int files) throws Exception {
		StandInAgent.await(part, () -> server.read(part).size() >= files && !server.read(part).contains(""));
		return server.read(part);
	}

	@Test
	public void tcpJsonLegacyCompressedAndMultiplexHeaders() throws Exception {
		server.sendTcp(String.format(JSON, "application", 1), false, "one", "two");
		server.sendTcp("svc:acc:access:h:10.0.0.2", false, "three", "four");
		// Putting "iscompressed":true at the front of the header tells the server the records
		// arrive as one compressed block, which sendTcp sends with compress true.
		server.sendTcp(String.format(JSON, "application", 3).replace("{", "{\"iscompressed\":true,"), true, "five", "six");
		try (Socket socket = new Socket("127.0.0.1", server.tcp)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// A header with mxversion 1 opens a multiplexed connection, in which each later frame
			// names its own log type.
			IngestServerFixture.frame(out, String.format(JSON, "multiplex", 4).replace("{", "{\"mxversion\":1,").getBytes());
			for (String[] m : new String[][] {{"application", null}, {"access", null}, {"application", "m1"}, {"access", "m2"}, {"application", "m3"}}) {
				byte[] data = (m[1] == null ? String.format(JSON, m[0], 4) : m[1]).getBytes(StandardCharsets.UTF_8);
				// Bit 31 (2<<30) is set for the per-type JSON header frames, bits from 23 up hold
				// the type name's length, and the low bits hold the data length. For example,
				// {"access","m2"} gives 6<<23 | 2 = 50331650, followed by "access" and "m2".
				out.writeInt((m[1] == null ? 2 << 30 : 0) | m[0].length() << 23 | data.length);
				out.write(m[0].getBytes());
				out.write(data);
			}
		}
		assertEquals(Arrays.asList("one \"-#EOL#-\"\ntwo \"-#EOL#-\"\n"), await("application_10.0.0.1_acc", 1));
		// The colon-separated legacy header routes to a directory named for the type, and access
		// records end in "|" rather than application's "-#EOL#-".
		assertEquals(Arrays.asList("three \"|\"\nfour \"|\"\n"), await("access/10.0.0.2.", 1));
		assertEquals(Arrays.asList("five \"-#EOL#-\"\nsix \"-#EOL#-\"\n"), await("application_10.0.0.3_acc", 1));
		assertEquals(Arrays.asList("m1 \"-#EOL#-\"\nm3 \"-#EOL#-\"\n"), await("application_10.0.0.4_acc", 1));
		assertEquals(Arrays.asList("m2 \"|\"\n"), await("access/10.0.0.4.", 1));
	}

	@Test
	public void invalidHeaderIsAnsweredWithErrorAck() throws Exception {
		String ack = server.sendTcp(String.format(JSON, "bad type", 5), false, "x");
		// A log type containing a space gets an error ack with status 1001.
		assertTrue(ack, ack.startsWith("{\"status\":1001,\"message\":\"Invalid header\""));
	}

	@Test
	public void udpDatagramsAndSyslogLinesReachSyslogType() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// The empty datagram between u1 and u2 leaves no line, as the exact file content below
			// shows.
			for (String m : new String[] {"u1", "", "u2"}) {
				socket.send(new DatagramPacket(m.getBytes(), m.length(), InetAddress.getLoopbackAddress(), server.udp));
			}
		}
		try (Socket socket = new Socket("127.0.0.1", server.syslog)) {
			socket.getOutputStream().write("<13>s1\n<13>s2\n".getBytes());
		}
		// UDP records carry the sender's IPv4 and the listening port in front of the datagram.
		String prefix = new String(new byte[] {127, 0, 0, 1, (byte) (server.udp >>> 24), (byte) (server.udp >>> 16), (byte) (server.udp >>> 8), (byte) server.udp}, StandardCharsets.ISO_8859_1);
		// The file is read through latin1 because the prefix bytes are not UTF-8 text; ISO_8859_1
		// maps each byte to exactly one char.
		StandInAgent.await("u2", () -> latin1("syslog_DUMMY_DUMMY").endsWith("u2\n"));
		assertEquals(prefix + "u1\n" + prefix + "u2\n", latin1("syslog_DUMMY_DUMMY"));
		assertEquals(Arrays.asList("<13>s1\n<13>s2\n"), await("syslog_127.0.0.1_DUMMY", 1));
	}

	/**
	 * Returns "" while no file matches or one cannot be read, so the await conditions simply stay
	 * false.
	 */
	private static String latin1(String part) {
		try {
			return new String(IngestServerFixture.readBytes(java.nio.file.Files.walk(server.logs.toPath())
					.filter(p -> p.toString().contains(part)).findFirst().get().toFile()), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void writerTypesProduceTheirFiles() throws Exception {
		server.sendTcp(String.format(JSON, "binary", 6), false, "b1", "b2");
		// Two 700-character records push the upload file past 1 KB, which makes it rotate.
		char[] big = new char[700];
		Arrays.fill(big, 'x');
		server.sendTcp(String.format(JSON, "upload", 6), false, "p1", new String(big), new String(big), "p4");
		server.sendTcp(String.format(JSON, "compressed", 6), false, "c1");
		// accepted: no error ack
		assertNull(server.sendTcp(String.format(JSON, "discard", 6), false, "d1"));
		assertEquals(Arrays.asList("\0\0\0\2b1\0\0\0\2b2"), await("binary_10.0.0.6_acc.bin", 1));
		List<String> upload = await("svc_upload_10.0.0.6.", 2);
		// rotated once past 1 kb, so p4 does not follow the big records (a new minute may add one more file)
		assertTrue(upload.stream().noneMatch(file -> file.contains(new String(big)) && file.endsWith("\0\0\0\2p4")));
		assertTrue(upload.stream().anyMatch(file -> file.startsWith("\0\0\0\2p1")));
		// 1f 8b are the first two bytes of every gzip stream.
		StandInAgent.await("the gzip file", () -> latin1("svc_compressed_10.0.0.6.").startsWith("\u001f\u008b"));
		assertTrue(latin1("svc_compressed_10.0.0.6.").startsWith("\u001f\u008b"));
	}

	@Test
	public void failoverToSecondaryWriterAndBack() throws Exception {
		String header = String.format(JSON, "forward", 8).replace(",\"orgid\":\"7\"", "");
		server.sendTcp(header, false, "f1");
		// With nothing listening on the forward port, the record goes to the secondary writer's
		// failover file.
		assertEquals(Arrays.asList("f1\n"), await("failover/svc", 1));
		// Listening on the forward port makes the primary target reachable. The 15-second accept
		// timeout keeps the test from hanging if the server never connects.
		try (ServerSocket target = new ServerSocket(server.forward, 1, InetAddress.getLocalHost())) {
			target.setSoTimeout(15000);
			try (Socket in = target.accept(); Socket client = new Socket("127.0.0.1", server.tcp)) {
				DataOutputStream out = new DataOutputStream(client.getOutputStream());
				IngestServerFixture.frame(out, header.getBytes());
				DataInputStream data = new DataInputStream(in.getInputStream());
				// The server first forwards the header as its own frame.
				assertTrue(new String(readFrame(data)).contains("\"logtype\":\"forward\""));
				IngestServerFixture.frame(out, "f2".getBytes());
				byte[] frame;
				// Frames of length 0 or 1 are skipped until the forwarded record arrives.
				while ((frame = readFrame(data)).length <= 1) {
					// keep-alive packets
				}
				assertEquals("f2", new String(frame));
			}
		}
		// Down again: the reused log manager's record goes to the secondary writer.
		server.sendTcp(header, false, "f3");
		StandInAgent.await("f3", () -> server.read("failover/svc").toString().contains("f3"));
		assertEquals(Arrays.asList("f1\nf3\n"), server.read("failover/svc"));
	}

	/**
	 * Reads one frame in the same length-prefixed form that frame writes.
	 */
	private static byte[] readFrame(DataInputStream in) throws Exception {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}
}
