/*
 * Runs the client LogManagers of an application in this JVM against an ingest server that
 * IngestServerFixture starts in a process of its own. The writer delegator, the retry controller
 * and the reader of the server's acks are set up once for the class and shared by every test. Each
 * test builds LogManagers through the delegator's handleTCPConnection, naming a conf entry of
 * client-logmanager.yaml. It then waits until the server's files hold the messages, until the
 * LogManagers report they are stopped, or until a datagram arrives. Teardown stops the LogManagers
 * of each writer executor, interrupts the ack reader, and stops and deletes the server.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.logs.manager.IngestServerFixture;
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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/**
 * The client LogManagers of an application, started as a host does (agent writer delegator,
 * handleTCPConnection, log) with the example's client-logmanager.yaml, against the ingest server
 * LogManagerServer run in a process of its own.
 */
public class ManagerClientWritersTest {

	private static IngestServerFixture server;
	private static LogManagerWriterDelegator delegator;
	private static LogManagerSocketReader ackReader;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new IngestServerFixture();
		server.start();
		delegator = LogManagerWriterDelegator.getLogAgentWriterDelegatorInstance();
		// The delegator is a singleton, and this init runs before any test calls
		// handleTCPConnection through start.
		delegator.init(new RoundRobinBasedLMWriterFactoryImpl(0, 1, delegator));
		RetryController.init(1, 1);
		ackReader = new LogManagerSocketReader();
		// The error-ack tests rely on this reader thread to read the server's acks.
		ackReader.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each executor first stops its registered LogManagers and is then marked as not running.
		for (LogManagerWriterExecutor executor : delegator.getWriterExecutorList().values()) {
			executor.stopRegisteredLogManager();
			executor.setExecutorRunning(false);
		}
		ackReader.interrupt();
		server.stop();
		server.delete();
	}

	@Test
	public void socketAndMultiplexSocketWritersDeliverToTheIngestServer() throws Exception {
		// The application and access entries use the socket and multiplex socket writers; both
		// strings are awaited together in the joined server files.
		start("application", "writers", server.tcp).log("socket message".getBytes(StandardCharsets.UTF_8));
		start("access", "writers", server.tcp).log("multiplexed message".getBytes(StandardCharsets.UTF_8));
		StandInAgent.await("both messages", () -> serverFiles().contains("socket message") && serverFiles().contains("multiplexed message"));
	}

	@Test
	public void errorAckStopsEveryLogManagerOfTheConnectionWithThatHeader() throws Exception {
		// The first message is awaited before the refused one is sent, so access is delivering on
		// the connection before the error ack arrives.
		LogManager access = start("access", "acks", server.tcp);
		access.log("before the ack".getBytes(StandardCharsets.UTF_8));
		StandInAgent.await("the first message", () -> serverFiles().contains("before the ack"));
		// The server refuses the log type (an underscore) and acks with the child's header.
		LogManager refused = start("bad_type", "acks", server.tcp);
		refused.log("refused".getBytes(StandardCharsets.UTF_8));
		// Access is never refused itself; it stops only because the ack for bad_type carries the
		// same header, TIME_STAMP MESSAGE, the default from the three-argument start.
		StandInAgent.await("both stopped", () -> access.isLogManagerStopped() && refused.isLogManagerStopped());
	}

	@Test
	public void errorAcksReadTogetherEachStopTheirLogManager() throws Exception {
		// Two refused log types with format headers of their own share a connection; the reader's
		// 500 ms pause lets both acks arrive before it reads.
		LogManager first = start("bad_type", "bad_type", "twoacks", server.tcp, "TIME_STAMP MESSAGE");
		// Both use the bad_type conf entry but differ in log type and header, so each ack names a
		// different header, and each must stop its own LogManager.
		LogManager second = start("bad_type", "bad_kind", "twoacks", server.tcp, "LEVEL MESSAGE");
		first.log("refused".getBytes(StandardCharsets.UTF_8));
		second.log("refused too".getBytes(StandardCharsets.UTF_8));
		StandInAgent.await("both stopped", () -> first.isLogManagerStopped() && second.isLogManagerStopped());
	}

	@Test
	public void syslogSimulatorSendsDatagramsWithItsPrefix() throws Exception {
		// Port 0 takes a free port on the loopback address, and the ten-second timeout keeps
		// receive from blocking the test indefinitely.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(10000);
			start("devicelogs", "syslog", socket.getLocalPort()).log("device message".getBytes(StandardCharsets.UTF_8));
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			socket.receive(packet);
			String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// Expected: a fixed priority prefix, a timestamp of the form "Mmm dd hh:mm:ss" with
			// the day padded by a space, the IP, then orgId#service#logtype, a colon and the
			// message.
			assertTrue(datagram, datagram.matches("<134> \\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d 127\\.0\\.0\\.1 1001#managerclient#devicelogs: device message"));
		}
	}

	private static LogManager start(String logType, String account, int port) throws Exception {
		// The log type doubles as the conf entry name, with the header TIME_STAMP MESSAGE.
		return start(logType, logType, account, port, "TIME_STAMP MESSAGE");
	}

	/** A LogManager of this log type and format header, with the writers of the conf entry confName. */
	private static LogManager start(String confName, String logType, String account, int port, String header) throws Exception {
		LogManagerProperties properties = new LogManagerProperties();
		properties.setLogManagerConfPath("/client-logmanager.yaml");
		properties.setServiceName("managerclient");
		properties.setLogType(logType);
		properties.setAccount(account);
		properties.setIpAddress("127.0.0.1");
		properties.setOrgId("1001");
		properties.setHeader(header);
		properties.setIsReaderNeeded(false);
		properties.setHost(logType.equals("devicelogs") ? "127.0.0.1" : "localhost");
		properties.setPort(port);
		// The header conf is derived from the properties just set, so every setter must run before
		// this call.
		return delegator.handleTCPConnection(confName, LogManagerUtil.getLogHeaderConf(properties), properties);
	}

	private static String serverFiles() {
		// Joins what server.read returns into one string, so a single contains check searches all
		// of it.
		return String.join("", server.read(""));
	}
}
