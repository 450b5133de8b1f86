/*
 * Runs LogManagerServer in a child JVM for tests and talks to it. The constructor makes a temp
 * directory, copies the classpath logmanager.yaml into it with the log directory and forward port
 * rewritten, and writes a java.util.logging configuration. start launches the JVM on the chosen
 * ports and returns once the syslog port accepts a connection. sendTcp speaks the length-prefixed
 * framing, and read returns the files the writers produced. Callers construct, start before
 * sending, and stop before delete.
 */
package com.zoho.logs.manager;

import com.zoho.logs.logclient.v2.config.StandInAgent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs LogManagerServer in a child JVM (its state is static and it has no stop) on free localhost
 * ports, with the main resources' logmanager.yaml writing under a temp dir, and speaks its framing.
 */
public class IngestServerFixture {
	/**
	 * Package-private, so tests in this package can use dir and logs directly.
	 */
	final File dir = Files.createTempDirectory("ingest").toFile();
	final File logs = new File(dir, "logs");
	/**
	 * Four ports are picked once per fixture. forward replaces port 10000 in the yaml; the other
	 * three go on the server's command line.
	 */
	public final int tcp = freePort(), udp = freeUdpPort(), syslog = freePort(), forward = freePort();
	private Process process;

	public IngestServerFixture() throws Exception {
		String yaml;
		try (InputStream in = getClass().getResourceAsStream("/conf/logmanager.yaml")) {
			yaml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// "../logs" is replaced so every writer path falls under this temp dir. "port: 10000"
		// becomes forward, the port the failover test listens on.
		yaml = yaml.replace("../logs", logs.getAbsolutePath()).replace("port: 10000", "port: " + forward);
		Files.write(new File(dir, "logmanager.yaml").toPath(), yaml.getBytes(StandardCharsets.UTF_8));
		// Server logging goes to server.log in dir. The client settings turn off authentication
		// and config refresh and point the logs directory into dir.
		Files.write(new File(dir, "logging.properties").toPath(), ("handlers=java.util.logging.FileHandler\n"
				+ "java.util.logging.FileHandler.pattern=" + dir + "/server.log\n"
				+ "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n"
				+ "com.zoho.logs.config.project.name=test\ncom.zoho.logs.config.service.name=ingest\n"
				+ "com.zoho.logs.config.log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener\n"
				+ "com.zoho.logs.config.authentication.mechanism=NONE\ncom.zoho.logs.config.config.refresh=false\n"
				+ "com.zoho.logs.config.logs.directory=" + dir + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public void start() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The JVM flags open the NIO and reference internals to the classpath. After the main
		// class come the server's arguments: the yaml path, the TCP, UDP and syslog ports, a queue
		// directory and 1. Output and errors go together into server.out.
		process = new ProcessBuilder(java, "--add-opens", "java.base/java.nio=ALL-UNNAMED",
				"--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "--add-exports", "java.base/jdk.internal.ref=ALL-UNNAMED",
				"-Djava.util.logging.config.file=" + new File(dir, "logging.properties"),
				"-cp", System.getProperty("java.class.path"), LogManagerServer.class.getName(),
				new File(dir, "logmanager.yaml").getPath(), "" + tcp, "" + udp, "" + syslog, new File(dir, "queue").getPath(), "1")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.out")).start();
		// The syslog port is the readiness probe, since a connect there succeeds only once the
		// server is listening.
		StandInAgent.await("the server's syslog port", () -> {
			try (Socket s = new Socket("127.0.0.1", syslog)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	public void stop() throws Exception {
		// destroy asks for a normal termination rather than a forced kill, and the restart test
		// relies on a normal stop to finish the open gzip file. Waiting makes sure the process has
		// ended before a restart or delete.
		process.destroy();
		process.waitFor();
	}

	public void delete() throws Exception {
		// Reverse path order deletes children before their parents, so each directory is already
		// empty when it is removed.
		Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	/** Sends the header frame, then each message as a frame (or all LZ4-compressed in one), and returns the ack or null. */
	String sendTcp(String header, boolean compress, String... messages) throws Exception {
		// In compressed mode the frames go into an in-memory block, which is sent as one outer
		// frame: the length 4 + compressed size, the uncompressed size, then the compressed bytes.
		// For example, "five" and "six" make a 15-byte block (4+4+4+3), so the frame carries 15
		// after its length.
		try (Socket socket = new Socket("127.0.0.1", tcp)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			frame(out, header.getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			for (String m : messages) {
				frame(compress ? new DataOutputStream(block) : out, m.getBytes(StandardCharsets.UTF_8));
			}
			if (compress) {
				byte[] z = com.zoho.logs.common.util.ZipUtil.compress(block.toByteArray());
				out.writeInt(4 + z.length);
				out.writeInt(block.size());
				out.write(z);
			}
			// The read is bounded at one second. If no ack arrives it times out and null is
			// returned, which the tests treat as accepted without an error ack.
			socket.setSoTimeout(1000);
			try {
				java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
				// The ack is framed the same way as requests: a 4-byte length, then that many
				// UTF-8 bytes.
				byte[] ack = new byte[in.readInt()];
				in.readFully(ack);
				return new String(ack, StandardCharsets.UTF_8);
			} catch (java.io.IOException e) {
				return null;
			}
		}
	}

	/**
	 * A frame is a 4-byte big-endian length followed by the data, so "r1" is sent as 00 00 00 02
	 * 'r' '1'.
	 */
	static void frame(DataOutputStream out, byte[] data) throws Exception {
		out.writeInt(data.length);
		out.write(data);
	}

	/** Contents of the files under logs whose path contains part, in path order; none while the server is still creating or moving them. */
	public List<String> read(String part) {
		// Any exception during the walk or a read, such as a file moved while rotating, yields an
		// empty list, so callers simply poll again.
		try (Stream<Path> files = Files.walk(logs.toPath())) {
			return files.filter(p -> p.toString().contains(part) && p.toFile().isFile()).sorted()
					.map(p -> new String(readBytes(p.toFile()), StandardCharsets.UTF_8)).collect(Collectors.toList());
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	static byte[] readBytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Binds port 0 on loopback and closes at once, returning the port the system chose.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
