package example;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogsTaskEngineListener;
import com.zoho.logs.logclient.logger.CustomLogHandler;
import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.ScheduleListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's parts as their hosts load them: java.util.logging, log4j 1 and log4j 2 from the files of
 * example/hosts named on the command line (README, Hosts), and a scheduler that tells its listener about a
 * job. GC logs come by themselves once the agent runs.
 */
public class HostsExample {

	public static void main(String[] args) throws Exception {
		LogClientThreadLocal.setRequestID("example-1");
		LogClientThreadLocal.setUserInfo("ticket", 42L);
		LogClientThreadLocal.addCustomField("application", "tenant", "acme");

		Logger.getLogger("example.jul").log(Level.WARNING, "disk {0} is {1}% full", new Object[] { "sda", 93 });
		Logger.getLogger("example.rewrite").info("/old -> /new");

		org.apache.log4j.Logger.getLogger("example.log4j").error("log4j 1 event", new IllegalStateException("example"));
		// With JULToLog4jBridgeLogManager as well, the two bridges would hand this event back and forth.
		if (System.getProperty("java.util.logging.manager") == null) {
			org.apache.log4j.Logger.getLogger("example.log4j.tojul").warn("log4j 1 event handed to JUL");
		}

		org.apache.logging.log4j.LogManager.getLogger("example.log4j2").error("log4j 2 event");
		org.apache.logging.log4j.LogManager.getLogger("example.log4j2.async").warn("log4j 2 event through Async");
		org.apache.logging.log4j.LogManager.getLogger("example.log4j2.jul").warn("log4j 2 event handed to JUL");
		org.apache.logging.log4j.LogManager.getLogger("example.log4j2.jul.async").warn("log4j 2 event handed to JUL through Async");

		ScheduleListener listener = new LogsTaskEngineListener();
		ScheduleJob job = new ScheduleJob(7L, "example.ReportJob", "reports", System.currentTimeMillis(), 300, 5L);
		job.setStartTime(System.currentTimeMillis());
		listener.start(job);
		listener.complete(job);

		// CustomLogHandler has no no-arg constructor, so code creates it; "custom.pattern" in
		// logging.properties names its file.
		CustomLogHandler custom = new CustomLogHandler("custom%g.txt", "custom", "message");
		Logger customLogger = Logger.getLogger("example.custom");
		customLogger.setUseParentHandlers(false);
		customLogger.addHandler(custom);
		customLogger.info("a raw line of the custom file");
		custom.close();

		System.gc();
		org.apache.logging.log4j.LogManager.shutdown();
		org.apache.log4j.LogManager.shutdown();
		Thread.sleep(1000);
		System.exit(0);
	}
}
