/*
 * Starts the TargetJvm process once for the class and runs JMXLogLevelUtil and JTop against its
 * process ID, each in a JVM of its own, checking exit codes and printed text. The tests look for
 * the target's logger "target", set to INFO, and its spinning busy-worker thread.
 */
package com.zoho.logs.logclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.common.util.TargetJvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMXLogLevelUtil and JTop against another JVM.
 */
public class JvmToolsTest {

	private static Process target;

	@BeforeClass
	public static void startTarget() throws Exception {
		target = TargetJvm.start();
	}

	@AfterClass
	public static void stopTarget() throws Exception {
		TargetJvm.stop(target);
	}

	/** Runs a main class in a JVM of its own with $JAVA_HOME/bin first on the PATH; returns its exit code and output. */
	private static Object[] run(String... args) throws Exception {
		String javaHome = System.getProperty("java.home");
		List<String> command = new ArrayList<>(Arrays.asList(javaHome + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// Putting JAVA_HOME/bin first on PATH makes any JDK command the tool runs come from the
		// same Java installation as this JVM.
		builder.environment().put("PATH", javaHome + "/bin" + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		// The whole output is read before waitFor, so a child that writes more than a pipe holds
		// cannot block waiting for a reader.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Element 0 is the exit code as an Integer and element 1 the merged output. The assertions
		// compare the code as an Object.
		return new Object[] {process.waitFor(), output};
	}

	@Test(timeout = 30000)
	public void loggerLevelIsChangedAndReadInTheTarget() throws Exception {
		String pid = String.valueOf(target.pid());
		// The change goes from INFO, the level the target set at start, to FINE. A second run then
		// reads FINE, showing the change stayed in the target.
		Object[] set = run(JMXLogLevelUtil.class.getName(), pid, "setLoggerLevel", "target", "FINE");
		assertEquals(set[1].toString(), 0, set[0]);
		assertTrue(set[1].toString(), set[1].toString().contains("Logger Level for Logger [target] changed from [INFO] to [FINE]."));
		Object[] get = run(JMXLogLevelUtil.class.getName(), pid, "getLoggerLevel", "target");
		assertTrue(get[1].toString(), get[1].toString().contains("Logger Level for Logger [target] is [FINE]."));
	}

	@Test(timeout = 30000)
	public void missingLevelPrintsTheUsageAndExits100() throws Exception {
		// Without the level argument, the tool is expected to print its usage and exit with 100.
		Object[] result = run(JMXLogLevelUtil.class.getName(), String.valueOf(target.pid()), "setLoggerLevel", "target");
		assertEquals(result[1].toString(), 100, result[0]);
		assertTrue(result[1].toString().contains("Usage: JMXLogLevelUtil"));
	}

	@Test(timeout = 30000)
	public void jtopShowsTheThreadNamesOfTheTarget() throws Exception {
		// The target's busy-worker thread must appear in the printed output. With -Drepetition=1,
		// the test expects JTop to end by itself with code 0.
		Object[] result = run("-Drepetition=1", JTop.class.getName(), String.valueOf(target.pid()), "0");
		assertEquals(result[1].toString(), 0, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains(" busy-worker ["));
	}
}
