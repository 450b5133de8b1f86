/*
 * Checks how CSVUtil flattens JSON records into CSV: headers taken from the records or given as a
 * list, nested keys joined with dots, missing values written as -, and quotes doubled; also checks
 * that a CSVMessage line reads back through the space-separated CSV reader.
 */
package com.zoho.logs.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.csvreader.CsvReader;
import com.zoho.logs.common.format.message.CSVMessage;
import com.zoho.logs.common.jsonorg.JSONArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CSVUtilTest {

	/**
	 * Two records: the first has a nested object and a value with a comma and quotes, the second
	 * has only c.
	 */
	private static final JSONArray RECORDS = new JSONArray("[{\"a\":{\"b\":1},\"c\":\"x,\\\"y\\\"\"},{\"c\":\"z\"}]");

	@Test
	public void jsonRecordsBecomeCSVRowsWithDerivedOrGivenHeaders() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CSVUtil.convertJSONToCSV(RECORDS, out, false, true);
		// The second record lacks a.b, written as "-".
		assertEquals("a.b,c\n1,\"x,\"\"y\"\"\"\n-,z\n", out.toString("UTF-8"));

		out = new ByteArrayOutputStream();
		// Without unique columns the object a has a column of its own, holding its JSON text.
		CSVUtil.convertJSONToCSV(RECORDS, out, false, false);
		assertEquals("a.b,a,c\n1,\"{\"\"b\"\":1}\",\"x,\"\"y\"\"\"\n-,-,z\n", out.toString("UTF-8"));

		out = new ByteArrayOutputStream();
		// Given headers fix the column order; c:Name renames column c, and !!! separates path
		// parts, which are shown joined by a dot.
		CSVUtil.convertJSONToCSV(RECORDS, out, Arrays.asList("c:Name", "a!!!b"));
		assertEquals("Name,a.b\n\"x,\"\"y\"\"\",1\nz,-\n", out.toString("UTF-8"));
	}

	@Test
	public void arrayValuesFillTheirColumnOrExportEmpty() throws Exception {
		JSONArray records = new JSONArray("[{\"a\":[{\"x\":1},{\"x\":2}],\"b\":[],\"c\":\"z\"}]");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// a.x over an array of objects writes one cell per element
		CSVUtil.convertJSONToCSV(records, out, Arrays.asList("a!!!x", "c"));
		// The two x values take a cell each, so this row has one cell more than the header.
		assertEquals("a.x,c\n1,2,z\n", out.toString("UTF-8"));
		out = new ByteArrayOutputStream();
		// headers derived from a record that holds an empty array
		CSVUtil.convertJSONToCSV(records, out, false, true);
		// The empty array b still gets a column of its own.
		assertTrue(out.toString("UTF-8").startsWith("a.x,b,c\n"));
	}

	@Test
	public void serializedMessageReadsBackWithEmbeddedQuotes() throws Exception {
		CSVMessage message = new CSVMessage();
		message.put("level", "INFO");
		message.put("msg", "say \"hi\" now");
		// The line reads back the same with or without an explicit key order.
		for (byte[] line : new byte[][] {message.serialize(), message.serialize(new String[] {"level", "msg"})}) {
			CsvReader reader = CSVReaderUtil.getCSVReader(new String(line, StandardCharsets.UTF_8), ' ');
			assertTrue(reader.readRecord());
			assertArrayEquals(new String[] {"INFO", "say \"hi\" now", ""}, reader.getValues());
		}
	}
}
