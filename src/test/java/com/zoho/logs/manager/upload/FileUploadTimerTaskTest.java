/*
 * Points the upload server list at the HTTP server of a StandInAgent through CommonConf and
 * ServiceConfigurations.loadUploadServerIPList, then tests two upload paths. In one,
 * FileUploadTimerTask sweeps a failedLogs directory. In the other, FileUploadApi uploads an entry
 * added directly. After each test, the common conf is cleared and the list reloaded, so later
 * tests don't send to this server.
 */
package com.zoho.logs.manager.upload;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.kafka.CommonConf;
import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.logs.manager.agent.ServiceConfigurations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Uploads to the servers of the console configuration's commonConf.upload_servers.
 */
public class FileUploadTimerTaskTest {

	private StandInAgent standIn;
	private Path dir;

	@Before
	public void start() throws Exception {
		standIn = new StandInAgent(new org.json.JSONObject());
		dir = standIn.dir;
		// One upload server: the loopback address with the HTTP port of the StandInAgent's server.
		JSONObject server = new JSONObject().put("SERVER_IP", "127.0.0.1").put("SERVER_PORT", standIn.server.httpPort());
		CommonConf.setCommonConfJson(new JSONObject().put("upload_servers", new JSONArray().put(server)));
		ServiceConfigurations.loadUploadServerIPList();
	}

	@After
	public void cleanUp() throws Exception {
		standIn.stop();
		// Clearing the conf alone is not enough: the list is only rebuilt when
		// loadUploadServerIPList runs again.
		CommonConf.setCommonConfJson(null);
		ServiceConfigurations.loadUploadServerIPList();
	}

	@Test
	public void failedLogFilesAreUploadedAndDeleted() throws Exception {
		File failed = Files.createDirectories(dir.resolve("failedLogs")).resolve("svc_application_1001.bin").toFile();
		Files.write(failed.toPath(), "failed message".getBytes(StandardCharsets.UTF_8));
		// Files found in the directory wait five minutes after their last change.
		failed.setLastModified(System.currentTimeMillis() - 600000L);

		// The task is given the directory path with a trailing separator, and run performs one
		// pass over it.
		FileUploadTimerTask.getInstance(failed.getParent() + File.separator).run();

		assertFalse(failed.exists());
		// The first upload stored under uploadFileAgent; its body sits next to it, in a file whose
		// name ends in .body instead of .meta.
		Path meta = standIn.stored("uploadFileAgent").get(0);
		assertEquals("failed message", StandInAgent.read(Path.of(meta.toString().replace(".meta", ".body"))));
		// The expected fields, service svc and logtype application, are the first two
		// underscore-separated parts of the file name svc_application_1001.bin.
		assertTrue(StandInAgent.read(meta).contains("field.service: svc\nfield.logtype: application\n"));
	}

	@Test
	public void failedReplyKeepsTheFileForTheNextPass() throws Exception {
		// An empty file: the server has nothing to import and answers FAILED.
		File file = Files.createFile(dir.resolve("svc_application_1001.bin")).toFile();
		FileUploadApi.addFileEntry(file, 0L);

		// The same entry serves both passes: after the FAILED reply, the file is still there; once
		// it holds data, the second pass uploads it and deletes it.
		FileUploadApi.uploadFiles();
		assertTrue(file.exists());
		Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));
		FileUploadApi.uploadFiles();
		assertFalse(file.exists());
	}
}
