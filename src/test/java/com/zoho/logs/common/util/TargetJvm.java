package com.zoho.logs.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A JVM for the JMX and jstack tools to look at: logger "target" at INFO and a spinning thread
 * "busy-worker". It ends when its stdin closes.
 */
public class TargetJvm {

	public static Process start() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TargetJvm.class.getName())
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// waits until the logger and the thread are in place
		new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
		return process;
	}

	public static void stop(Process process) throws Exception {
		process.getOutputStream().close();
		if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}

	public static void main(String[] args) throws Exception {
		Logger logger = Logger.getLogger("target");
		logger.setLevel(Level.INFO);
		Thread busy = new Thread(() -> {
			long n = 0;
			while (n >= 0) {
				n++;
			}
		}, "busy-worker");
		busy.setDaemon(true);
		busy.start();
		System.out.println("ready");
		System.out.flush();
		System.in.read();
		logger.fine("stopped");
	}
}
