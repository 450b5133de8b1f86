/*
 * Builds a LogManager from a minimal YAML file and a header, then checks that the CSV formatter
 * turns a JSON record into one space-separated line in header order and that the JSON formatter
 * reads that line back into a record.
 */
package com.zoho.logs.common.format;

import static org.junit.Assert.assertEquals;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.writer.CSVLogDataFormatter;
import com.zoho.logs.manager.writer.JSONLogDataFormatter;
import com.zoho.logs.manager.writer.LogWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatAPITest {

	private static final String LOG_TYPE = "application";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void managerFormattersConvertJSONToCSVAndBack() throws Exception {
		File conf = tmp.newFile("logmanager.yaml");
		Files.write(conf.toPath(), "generic: {}\n".getBytes(StandardCharsets.UTF_8));
		LogManagerProperties props = new LogManagerProperties();
		props.setLogManagerConfPath(conf.getPath());
		props.setLogType(LOG_TYPE);
		props.setServiceName("svc");
		props.setAccount("acct");
		props.setIpAddress("10.0.0.1");
		// Columns in order; _custom_fields gathers the keys the header does not name, here user.
		props.setHeader("_zl_timestamp level message _custom_fields");
		LogManager manager = LogManager.getLogManager(LOG_TYPE, props, false);
		// A writer that stores nothing; the test uses it only to build the CSV formatter.
		LogWriter writer = new LogWriter(manager, null) {
			public boolean isRotateSupported() { return false; }
			public int write(byte[] entry) { return 0; }
			public void close() { }
			public void flush() { }
		};

		long time = 1700000000123L;
		byte[] json = ("{\"_zl_timestamp\":" + time + ",\"level\":\"INFO\",\"message\":\"disk full, \\\"retrying\\\"\",\"user\":\"alice\"}").getBytes(StandardCharsets.UTF_8);
		String csv = new String(new CSVLogDataFormatter(writer).formatData(json), StandardCharsets.UTF_8);
		String formattedTime = DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(time);
		// The timestamp becomes a quoted formatted date, level stays bare, the message is quoted
		// with its inner quotes doubled, and the custom fields are written as quoted JSON text.
		assertEquals("\"" + formattedTime + "\" INFO \"disk full, \"\"retrying\"\"\" \"{\"\"user\"\":\"\"alice\"\"}\"", csv);

		JSONObject back = new JSONObject(new JSONLogDataFormatter(manager).formatData(csv.getBytes(StandardCharsets.UTF_8)));
		// The timestamp comes back as the formatted string, not as milliseconds.
		assertEquals(formattedTime, back.getString("_zl_timestamp"));
		assertEquals("disk full, \"retrying\"", back.getString("message"));
		assertEquals("alice", back.getJSONObject(LogTypes.CUSTOM_FIELDS).getString("user"));
	}
}
