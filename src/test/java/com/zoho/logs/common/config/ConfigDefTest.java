/*
 * Checks that ConfigDef turns the string "9090" into the int of a defined key and rejects the
 * whole map when it holds a key it does not define.
 */
package com.zoho.logs.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigDefTest {

	@Test
	public void definedKeysAreParsedAndUnknownKeysRejected() {
		ConfigDef def = new ConfigDef().define("port", Type.INT, 8080, ConfigValidator.Range.between(1, 65535));
		assertEquals(Collections.singletonMap("port", 9090), def.parse(Collections.singletonMap("port", "9090")));
		Map<String, Object> props = new HashMap<>();
		props.put("port", "9090");
		// An undefined key makes parse throw instead of being dropped.
		props.put("prot", "1");
		try {
			def.parse(props);
			fail("accepted " + props);
		} catch (ConfigException.ExtraConfigException expected) {
		}
	}
}
