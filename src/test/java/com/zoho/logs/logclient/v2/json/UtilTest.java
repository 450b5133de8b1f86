package com.zoho.logs.logclient.v2.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.Test;

public class UtilTest {

	@Test
	public void demoLogsTheSizeAndTheShortenedLog() {
		List<String> lines = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.add(new SimpleFormatter().formatMessage(record));
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(Util.class.getName());
		logger.addHandler(handler);
		try {
			Util.main(new String[0]);
		} finally {
			logger.removeHandler(handler);
		}
		assertEquals(lines.toString(), 2, lines.size());
		// the JSON length of the demo log
		assertTrue(lines.get(0), lines.get(0).endsWith(" is 165"));
		// the two largest values (the inner map and the list) go, their keys stay in the meta
		String shortened = lines.get(1);
		assertTrue(shortened, shortened.contains("key5=2") && shortened.contains("key6=2") && shortened.contains("_zl_tag=[truncated_log]"));
		assertFalse(shortened, shortened.contains("InnerKey1") || shortened.contains("adfregfrefgre"));
		assertTrue(shortened, shortened.endsWith("size 125"));
	}
}
