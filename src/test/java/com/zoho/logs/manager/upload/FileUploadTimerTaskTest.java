package com.zoho.logs.manager.upload;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.kafka.CommonConf;
import com.zoho.logs.manager.agent.ServiceConfigurations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.logserver.LogServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Uploads to the servers of the console configuration's commonConf.upload_servers.
 */
public class FileUploadTimerTaskTest {

	private Path dir;
	private LogServerStandIn standIn;

	@Before
	public void start() throws Exception {
		dir = Files.createTempDirectory("fileupload");
		org.json.JSONObject settings = new org.json.JSONObject().put("host", "127.0.0.1").put("httpPort", 0).put("udpPort", 0);
		standIn = LogServerStandIn.start(settings, dir.resolve("standin"));
		JSONObject server = new JSONObject().put("SERVER_IP", "127.0.0.1").put("SERVER_PORT", standIn.httpPort());
		CommonConf.setCommonConfJson(new JSONObject().put("upload_servers", new JSONArray().put(server)));
		ServiceConfigurations.loadUploadServerIPList();
	}

	@After
	public void cleanUp() throws Exception {
		standIn.stop();
		CommonConf.setCommonConfJson(null);
		ServiceConfigurations.loadUploadServerIPList();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	public void failedLogFilesAreUploadedAndDeleted() throws Exception {
		File failed = Files.createDirectories(dir.resolve("failedLogs")).resolve("svc_application_1001.bin").toFile();
		Files.write(failed.toPath(), "failed message".getBytes(StandardCharsets.UTF_8));
		// Files found in the directory wait five minutes after their last change.
		failed.setLastModified(System.currentTimeMillis() - 600000L);

		FileUploadTimerTask.getInstance(failed.getParent() + File.separator).run();

		assertFalse(failed.exists());
		try (Stream<Path> files = Files.list(dir.resolve("standin"))) {
			String received = files.sorted().map(path -> {
				try {
					return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
				} catch (Exception e) {
					return "";
				}
			}).collect(Collectors.joining("\n"));
			assertTrue(received, received.contains("failed message") && received.contains("field.service: svc") && received.contains("field.logtype: application"));
		}
	}

	@Test
	public void failedReplyKeepsTheFileForTheNextPass() throws Exception {
		// An empty file: the server has nothing to import and answers FAILED.
		File file = Files.createFile(dir.resolve("svc_application_1001.bin")).toFile();
		FileUploadApi.addFileEntry(file, 0L);

		FileUploadApi.uploadFiles();
		assertTrue(file.exists());
		Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));
		FileUploadApi.uploadFiles();
		assertFalse(file.exists());
	}
}
