package com.zoho.logs.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigDefTest {

	private static final ConfigDef DEF = new ConfigDef()
			.define("port", Type.INT, 8080, ConfigValidator.Range.between(1, 65535), true, false)
			.define("hosts", Type.LIST, ConfigDef.NO_DEFAULT_VALUE, ConfigValidator.ValidList.in("a", "b"))
			.define("mode", Type.STRING, "fast", new ConfigValidator.ValidString("fast", "safe"));

	private static Map<String, Object> props(String... keysAndValues) {
		Map<String, Object> props = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return props;
	}

	@Test
	public void parseUsesGivenValuesAndDefaults() {
		Map<String, Object> values = DEF.parse(props("port", " 9090 ", "hosts", "a, b"));
		assertEquals(9090, values.get("port"));
		assertEquals(Arrays.asList("a", "b"), values.get("hosts"));
		assertEquals("fast", values.get("mode"));
	}

	@Test
	public void abstractConfigTakesPerNameOverrides() {
		AbstractConfig config = new AbstractConfig(DEF, props("port", "9090", "hosts", "a", "override.kafka.port", "9092"), "",
				AbstractConfig.OVERRIDE_PREFIX);
		assertEquals(Integer.valueOf(9092), config.getInt("kafka", "port"));
		assertEquals(Integer.valueOf(9090), config.getInt("other", "port"));
	}

	@Test
	public void mistakesAreReported() {
		Object[][] bad = {{props("hosts", "a", "prot", "1"), ConfigException.ExtraConfigException.class},
				{props("port", "1"), ConfigException.ConfigMissingException.class},
				{props("hosts", "a", "port", "0"), ConfigException.class},
				{props("hosts", "a", "mode", "slow"), ConfigException.class}};
		for (Object[] props : bad) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) props[0];
				DEF.parse(map);
				fail("accepted " + props[0]);
			} catch (ConfigException e) {
				assertEquals(props[1], e.getClass());
			}
		}
		try {
			new AbstractConfig(DEF, props("hosts", "a", "override.kafka.hosts", "b"), "", AbstractConfig.OVERRIDE_PREFIX);
			fail();
		} catch (ConfigException.OverrideNotAllowedException expected) {
		}
	}
}
