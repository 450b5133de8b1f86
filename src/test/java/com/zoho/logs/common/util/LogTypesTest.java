package com.zoho.logs.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.logclient.LogClientUtil;

import java.util.Arrays;

import org.junit.Test;

public class LogTypesTest {

	@Test
	public void predefinedHeadersComeFromLogtypesYaml() {
		assertEquals(Arrays.asList("_zl_timestamp", "rewrite_id", "message", "_custom_fields"), LogTypes.getHeaderList("rewrite"));
		// FileWriter's audit filter looks for the level column of the log type.
		assertTrue(LogTypes.getHeaderList("application").contains("level"));
		// The local CSV files fall back to this header when none is configured.
		assertTrue(LogClientUtil.getHeaders(null, "gc").startsWith("_zl_timestamp gc_type gc_count "));
	}
}
