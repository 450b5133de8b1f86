/*
 * Checks that AgentConfig, built from a map of prefixed string keys shaped like
 * logging.properties, trims each value and converts it to its declared type, and that a value
 * which does not parse fails with a ConfigException naming the key. The props helper always
 * supplies the three keys every configuration needs, and each test adds or overrides pairs after
 * the prefix.
 */
package com.zoho.logs.logclient.v2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.logs.common.config.ConfigException;
import com.zoho.logs.logclient.v2.listener.NoOPLogListener;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AgentConfigTest {

	private static final String PREFIX = "com.zoho.logs.config.";

	/**
	 * Values as logging.properties gives them: strings, with the blanks Properties keeps.
	 */
	private static Map<String, String> props(String... keysAndValues) {
		Map<String, String> map = new HashMap<>();
		map.put(PREFIX + "project.name", " proj ");
		map.put(PREFIX + "service.name", "svc\t");
		// Required as well: it has no default.
		map.put(PREFIX + "log.listener.truncate", NoOPLogListener.class.getName());
		// Reads the arguments as key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException. Since put replaces, a pair can override one of the three
		// keys set above.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(PREFIX + keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void stringValuesAreTrimmedAndConverted() {
		// Every value carries blanks that conversion must trim, and build.name is given as an
		// explicit null.
		Map<String, String> props = props("local.logging", " TRUE ", "disk.threshold.percentage", " 45 ",
				"log.listener.all", " " + NoOPLogListener.class.getName() + " ", "compression.type", "LZ4 ",
				"override.application.queue.size", " 500 ", "build.name", null);
		AgentConfig config = new AgentConfig(props);

		assertEquals("proj", config.getString(AgentConfig.PROJECT_NAME_CONFIG));
		assertEquals("svc", config.getString(AgentConfig.SERVICE_NAME_CONFIG));
		assertEquals(Boolean.TRUE, config.getBoolean(AgentConfig.LOCAL_LOGGING_CONFIG));
		assertEquals(Integer.valueOf(45), config.getInt(AgentConfig.DISK_THRESHOLD_PERCENTAGE));
		assertSame(NoOPLogListener.class, config.getClass(AgentConfig.LOG_LISTENER_ALL_CONFIG));
		assertEquals(AgentConfig.CompressionType.LZ4, config.getEnum(AgentConfig.COMPRESSION_TYPE_CONFIG, AgentConfig.CompressionType.class));
		// The override key applies only to the log type named in it: "application" gets 500, and
		// any other type, such as "other", falls back to the 30_000 default.
		assertEquals(Integer.valueOf(500), config.getInt("application", AgentConfig.QUEUE_SIZE));
		assertEquals(Integer.valueOf(30_000), config.getInt("other", AgentConfig.QUEUE_SIZE));
		// A key given as null is set, and parses to null.
		assertNull(config.getString(AgentConfig.BUILD_NAME));
		// Unset keys keep their typed defaults.
		assertEquals(Boolean.TRUE, config.getBoolean(AgentConfig.NO_PROXY));
	}

	@Test
	public void valuesOfTheWrongTypeAreRejected() {
		// One case per type: a number with trailing letters, a boolean word other than true or
		// false, and a class name that does not load.
		String[][] bad = {{"queue.size", " 12abc "}, {"local.logging", "yes"}, {"log.listener.all", "no.such.Listener"}};
		for (String[] keyAndValue : bad) {
			try {
				new AgentConfig(props(keyAndValue[0], keyAndValue[1]));
				fail(keyAndValue[0]);
			} catch (ConfigException e) {
				assertEquals(keyAndValue[0], e.keyName);
				// The message quotes the value untrimmed, for example "Invalid value  12abc  for
				// configuration queue.size".
				assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid value " + keyAndValue[1] + " for configuration " + keyAndValue[0]));
			}
		}
	}
}
