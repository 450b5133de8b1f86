package example;

import com.zoho.logs.logclient.timer.AgentTimer;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.agent.AgentManager;
import com.zoho.logs.manager.agent.ServiceConfigurationsDataUpdater;
import com.zoho.logs.manager.executor.LogManagerSocketReader;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.RoundRobinBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.retry.RetryController;
import com.zoho.logs.manager.upload.FileUploadTimerTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a log manager client (README, "Log manager client"). Run it from
 * example/manager-client/conf with that directory on the classpath, against the ingest server
 * (LogManagerServer) and the log-server stand-in with example/manager-client/logserver-settings.json.
 * Argument: the ingest server's TCP port.
 */
public class ManagerClientExample {

	private static final String STATE_FILE = "../logs/serviceconfigurations.json";

	public static void main(String[] args) throws Exception {
		int ingestPort = Integer.parseInt(args[0]);

		// Console configuration: the state file, then one refresh now (the agent's own runs after 60 s).
		AgentManager.registerService("demoservice");
		AgentManager.initAgent();
		System.out.println("state file at start: " + read(STATE_FILE));
		ServiceConfigurationsDataUpdater.getInstance().run();
		System.out.println("state file after refresh: " + read(STATE_FILE));

		// The writers' side: executors that drain the LogManagers, retries, and the ack reader.
		LogManagerWriterDelegator delegator = LogManagerWriterDelegator.getLogAgentWriterDelegatorInstance();
		delegator.init(new RoundRobinBasedLMWriterFactoryImpl(0, 1, delegator));
		RetryController.init(1, 2);
		LogManagerSocketReader ackReader = new LogManagerSocketReader();
		ackReader.setDaemon(true);
		ackReader.start();

		LogManager application = start(delegator, "application", ingestPort);
		LogManager access = start(delegator, "access", ingestPort);
		LogManager devicelogs = start(delegator, "devicelogs", null);
		LogManager upload = start(delegator, "upload", null);
		for (int i = 1; i <= 3; i++) {
			application.log(("application message " + i).getBytes(StandardCharsets.UTF_8));
			access.log(("access message " + i).getBytes(StandardCharsets.UTF_8));
			devicelogs.log(("device message " + i).getBytes(StandardCharsets.UTF_8));
			upload.log(("upload message " + i).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("sent 3 messages each to application (socket), access (multiplex_socket), devicelogs (syslog_simulator), upload (upload_file)");

		// The server refuses "bad_type" and acks; the LogManagers of that connection with the same header stop.
		LogManager badType = start(delegator, "bad_type", ingestPort);
		badType.log("refused message".getBytes(StandardCharsets.UTF_8));
		waitFor(() -> badType.isLogManagerStopped() && access.isLogManagerStopped(), 10);
		System.out.println("after the ack: bad_type stopped=" + badType.isLogManagerStopped() + ", access stopped=" + access.isLogManagerStopped()
				+ ", application stopped=" + application.isLogManagerStopped());

		// A file left by an earlier run in the failed-logs directory, old enough to be sent at once.
		File failed = new File("../logs/failedLogs/demoservice_application_1001.bin");
		failed.getParentFile().mkdirs();
		Files.write(failed.toPath(), "failed message".getBytes(StandardCharsets.UTF_8));
		failed.setLastModified(System.currentTimeMillis() - 600000L);
		AgentTimer.scheduleTask(FileUploadTimerTask.getInstance(), 0L, 5000L);
		waitFor(() -> !failed.exists(), 20);
		System.out.println("failed-logs file uploaded and deleted: " + !failed.exists());
		// The upload writer's file is registered to be sent one rotation (a minute) after it was opened.
		File written = Collections.max(Arrays.asList(new File("../logs/upload").listFiles()), Comparator.comparing(File::lastModified));
		System.out.println("waiting up to 90 s for the upload of " + written);
		waitFor(() -> !written.exists(), 90);
		System.out.println("upload writer file uploaded and deleted: " + !written.exists());
		System.exit(0);
	}

	private static LogManager start(LogManagerWriterDelegator delegator, String logType, Integer port) throws Exception {
		LogManagerProperties properties = new LogManagerProperties();
		properties.setLogManagerConfPath("/client-logmanager.yaml");
		properties.setServiceName("demoservice");
		properties.setLogType(logType);
		properties.setAccount("demo");
		properties.setIpAddress("127.0.0.1");
		properties.setOrgId("1001");
		properties.setHeader("TIME_STAMP MESSAGE");
		properties.setIsReaderNeeded(false);
		if (port != null) {
			properties.setHost("localhost");
			properties.setPort(port);
		}
		return delegator.handleTCPConnection(logType, LogManagerUtil.getLogHeaderConf(properties), properties);
	}

	private static String read(String file) throws Exception {
		return new File(file).exists() ? new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8) : "(none)";
	}

	private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}
}
