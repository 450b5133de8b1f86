package com.zoho.logs.manager.writer;

import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.executor.LogManagerSocketReader;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.LogManagerWriterExecutor;
import com.zoho.logs.manager.executor.RoundRobinBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.retry.RetryController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;

/**
 * The client LogManagers of an application, started as a host does (agent writer delegator,
 * handleTCPConnection, log), against the ingest server LogManagerServer run in a process of its own.
 */
public class ManagerClientWritersTest {

	private static Path dir;
	private static Process server;
	private static int serverPort;
	private static LogManagerWriterDelegator delegator;
	private static LogManagerSocketReader ackReader;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("managerclient");
		Path conf = Files.write(dir.resolve("logmanager.yaml"), ("generic:\n  writer_1:\n    type: file\n    dir: " + dir.resolve("logs")
				+ "\n    flush_time: 1\n").getBytes(StandardCharsets.UTF_8));
		serverPort = freePort();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"com.zoho.logs.manager.LogManagerServer", conf.toString(), String.valueOf(serverPort), String.valueOf(freePort()), String.valueOf(freePort()), "-")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		waitFor(() -> {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		delegator = LogManagerWriterDelegator.getLogAgentWriterDelegatorInstance();
		delegator.init(new RoundRobinBasedLMWriterFactoryImpl(0, 1, delegator));
		RetryController.init(1, 1);
		ackReader = new LogManagerSocketReader();
		ackReader.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (LogManagerWriterExecutor executor : delegator.getWriterExecutorList().values()) {
			executor.stopRegisteredLogManager();
			executor.setExecutorRunning(false);
		}
		ackReader.interrupt();
		server.destroy();
		server.waitFor();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	public void socketAndMultiplexSocketWritersDeliverToTheIngestServer() throws Exception {
		start("application", "writers", serverPort).log("socket message".getBytes(StandardCharsets.UTF_8));
		start("access", "writers", serverPort).log("multiplexed message".getBytes(StandardCharsets.UTF_8));
		assertTrue(waitFor(() -> serverFiles().contains("socket message") && serverFiles().contains("multiplexed message")));
	}

	@Test
	public void errorAckStopsEveryLogManagerOfTheConnectionWithThatHeader() throws Exception {
		LogManager access = start("access", "acks", serverPort);
		access.log("before the ack".getBytes(StandardCharsets.UTF_8));
		waitFor(() -> serverFiles().contains("before the ack"));
		// The server refuses the log type (an underscore) and acks with the child's header.
		LogManager refused = start("bad_type", "acks", serverPort);
		refused.log("refused".getBytes(StandardCharsets.UTF_8));
		assertTrue(waitFor(() -> access.isLogManagerStopped() && refused.isLogManagerStopped()));
	}

	@Test
	public void syslogSimulatorSendsDatagramsWithItsPrefix() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(10000);
			start("devicelogs", "syslog", socket.getLocalPort()).log("device message".getBytes(StandardCharsets.UTF_8));
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			socket.receive(packet);
			String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			assertTrue(datagram, datagram.matches("<134> \\d\\d:\\d\\d:\\d\\d 127\\.0\\.0\\.1 1001#managerclient#devicelogs: device message"));
		}
	}

	private static LogManager start(String logType, String account, int port) throws Exception {
		LogManagerProperties properties = new LogManagerProperties();
		properties.setLogManagerConfPath("/manager-client-logmanager.yaml");
		properties.setServiceName("managerclient");
		properties.setLogType(logType);
		properties.setAccount(account);
		properties.setIpAddress("127.0.0.1");
		properties.setOrgId("1001");
		properties.setHeader("TIME_STAMP MESSAGE");
		properties.setIsReaderNeeded(false);
		properties.setHost(logType.equals("devicelogs") ? "127.0.0.1" : "localhost");
		properties.setPort(port);
		return delegator.handleTCPConnection(logType, LogManagerUtil.getLogHeaderConf(properties), properties);
	}

	private static String serverFiles() {
		StringBuilder contents = new StringBuilder();
		try (Stream<Path> files = Files.walk(dir.resolve("logs"))) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				contents.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// not written yet
		}
		return contents.toString();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
