/*
 * Runs AgentConfigurationValidator.main as a command-line tool and checks the JSON it writes. war
 * builds a zip in a temporary folder holding one logging.properties entry. validate writes a list
 * mapping each war path to that entry, runs the tool with the list and an output path, and parses
 * the output. The test covers a valid war, a pair in which one war has a non-numeric queue size,
 * and a war path that does not exist.
 */
package com.zoho.logs.logclient.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentConfigurationValidatorTest {

	/**
	 * validate names this same entry path, so the tool finds the properties that war wrote.
	 */
	private static final String ENTRY = "WEB-INF/classes/logging.properties";

	/**
	 * A minimal configuration the tool accepts: a handler, project and service names, and a
	 * truncate listener.
	 */
	private static final String PROPERTIES = "handlers=com.zoho.logs.logclient.logger.ApplicationLogHandler\n"
			+ "com.zoho.logs.config.project.name=shop\ncom.zoho.logs.config.service.name=cart\n"
			+ "com.zoho.logs.config.log.listener.truncate=com.zoho.logs.logclient.v2.listener.NoOPLogListener\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String war(String name, String properties) throws Exception {
		File war = new File(tmp.getRoot(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
			zip.putNextEntry(new ZipEntry(ENTRY));
			// ISO_8859_1 is the encoding that Properties.load(InputStream) reads, so the bytes
			// match what a properties reader expects.
			zip.write(properties.getBytes(StandardCharsets.ISO_8859_1));
		}
		return war.getPath();
	}

	/** Runs the tool on a list naming the logging.properties entry of each war; returns what it wrote. */
	private JSONObject validate(String... wars) throws Exception {
		JSONObject list = new JSONObject();
		for (String war : wars) {
			list.put(war, new JSONObject().put("logging.properties", new JSONArray().put(ENTRY)));
		}
		File listFile = tmp.newFile();
		Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
		// Every call uses the same output name, so each validate overwrites the previous result.
		File out = new File(tmp.getRoot(), "out.json");
		AgentConfigurationValidator.main(new String[] {listFile.getPath(), out.getPath()});
		return new JSONObject(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void badValueIsReportedWithItsReason() throws Exception {
		String good = war("good.war", PROPERTIES);
		JSONObject result = validate(good);
		assertTrue(result.getBoolean("isValid"));
		assertEquals("Configuration is Valid", result.getString("message"));

		// The good war comes first and the bad one second. The result is still invalid, so one bad
		// war fails the whole list, and the message names the key without its com.zoho.logs.config
		// prefix.
		result = validate(good, war("bad.war", PROPERTIES + "com.zoho.logs.config.queue.size=12abc\n"));
		assertFalse(result.getBoolean("isValid"));
		assertTrue(result.getString("message"), result.getString("message").startsWith("Invalid value 12abc for configuration queue.size"));

		// This file is never created. The tool must report it by its path in the message rather
		// than fail without output.
		result = validate(new File(tmp.getRoot(), "missing.war").getPath());
		assertFalse(result.getBoolean("isValid"));
		assertTrue(result.getString("message"), result.getString("message").contains("missing.war"));
	}
}
