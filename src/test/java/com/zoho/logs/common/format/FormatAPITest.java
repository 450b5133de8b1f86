package com.zoho.logs.common.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.csvreader.CsvReader;
import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CSVReaderUtil;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.writer.CSVLogDataFormatter;
import com.zoho.logs.manager.writer.JSONLogDataFormatter;
import com.zoho.logs.manager.writer.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatAPITest {

	private static final String LOG_TYPE = "application";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void csvRecordWithQuotedCommaBecomesJSONAndBack() throws Exception {
		// The message holds the delimiter; the column past the header is an extra field.
		String file = "level,message,thread\nINFO,\"disk full, retrying\",main,user=alice\n";
		CsvReader reader = CSVReaderUtil.getCSVReader(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));
		List<String> headers = new ArrayList<>(CSVReaderUtil.getHeadersAsList(reader));
		assertTrue(reader.readRecord());
		JSONObject json = CSVReaderUtil.buildJSONForCSVReader(reader, headers, LOG_TYPE);
		assertEquals("disk full, retrying", json.getString("message"));
		assertEquals("alice", json.getJSONObject(LogTypes.CUSTOM_FIELDS).getString("user"));

		headers.add(LogTypes.CUSTOM_FIELDS);
		String line = (String) FormatAPI.getDataFromJSON(json.toByteArray(), FormatAPI.FORMAT.CSV, headers, new TimeFormatManipulator(), LOG_TYPE);
		assertEquals("INFO \"disk full, retrying\" main \"{\"\"user\"\":\"\"alice\"\"}\"", line);
		assertEquals(json.toString(), FormatAPI.getDataFromCSV(line, headers, ' ', false, LOG_TYPE).toString());
	}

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
		props.setHeader("_zl_timestamp level message _custom_fields");
		LogManager manager = LogManager.getLogManager(LOG_TYPE, props, false);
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
		assertEquals("\"" + formattedTime + "\" INFO \"disk full, \"\"retrying\"\"\" \"{\"\"user\"\":\"\"alice\"\"}\"", csv);

		JSONObject back = new JSONObject(new JSONLogDataFormatter(manager).formatData(csv.getBytes(StandardCharsets.UTF_8)));
		assertEquals(formattedTime, back.getString("_zl_timestamp"));
		assertEquals("disk full, \"retrying\"", back.getString("message"));
		assertEquals("alice", back.getJSONObject(LogTypes.CUSTOM_FIELDS).getString("user"));
	}

	@Test
	public void displayNamesMapBackToTheirFormat() {
		for (FormatAPI.FORMAT format : FormatAPI.FORMAT.values()) {
			assertFalse(format.getDisplayName().contains("_"));
			assertSame(format, FormatAPI.FORMAT.getFormat(format.getDisplayName()));
		}
	}

	@Test
	public void logMessageFormatFillsArgumentsAndListsTheirIndexes() {
		LogMessageFormat format = new LogMessageFormat("{1} of {0}, again {1}");
		assertEquals("b of a, again b", format.format(new Object[] { "a", "b" }));
		assertArrayEquals(new int[] { 1, 0 }, format.getArgumentIndexes());
		try {
			new LogMessageFormat("value {0", (short) 1);
		} catch (IllegalArgumentException e) {
			// TransformationFunction matches this text.
			assertTrue(e.getMessage(), e.getMessage().contains("Unterminated"));
			return;
		}
		throw new AssertionError("no error for an unterminated argument");
	}
}
