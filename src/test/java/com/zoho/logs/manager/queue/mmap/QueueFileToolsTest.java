/*
 * Writes two small queues with MMapQueue, corrupts one record of the second, then checks the
 * output of MmapQueueFileChecker and MMapMetaDataViewer on them. Queue q-1 gets three records from
 * one MMapQueue and two from a reopened one, so its data spans two files. Queue q-2 gets three
 * records, and then its second record's key length is overwritten with zero. The checker runs in a
 * child JVM and is judged by its log file. The viewer runs in this JVM, and a logging handler
 * captures its lines.
 */
package com.zoho.logs.manager.queue.mmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MmapQueueFileChecker and MMapMetaDataViewer on queue files written by MMapQueue.
 */
public class QueueFileToolsTest {

	private static final String KEY = "svc_10.0.0.1_acct_applog_7";

	/**
	 * On-disk size of one record as the test assumes it: a 4-byte key length, the key bytes, a
	 * 4-byte value length and the value bytes. The key is 26 ASCII characters, so this is 4 + 26 +
	 * 4 + 7 = 41.
	 */
	private static final int RECORD = 4 + KEY.length() + 4 + "message".length();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String base;

	/**
	 * Appends count identical records and ends with flush(true), so the records are written out
	 * before setup reopens the queue or patches the file.
	 */
	private static void offer(MMapQueue queue, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			queue.offer(KEY.getBytes(StandardCharsets.UTF_8), "message".getBytes(StandardCharsets.UTF_8));
		}
		queue.flush(true);
	}

	@Before
	public void writeQueues() throws Exception {
		// Each test gets a fresh folder from the TemporaryFolder rule, so setup runs against empty
		// queues.
		base = tmp.newFolder("queues").getPath();
		offer(new MMapQueue(base, "q-1"), 3);
		// reopening ends q-1_0.bin with the end marker and goes on in q-1_1.bin
		offer(new MMapQueue(base, "q-1"), 2);
		offer(new MMapQueue(base, "q-2"), 3);
		// The patch assumes that the data file starts with the first record at offset 0, so the
		// second record begins at byte RECORD, which is 41.
		try (RandomAccessFile file = new RandomAccessFile(new File(base, "q-2/q-2_0.bin"), "rw")) {
			file.seek(RECORD);
			file.writeInt(0); // the second record's key length
		}
	}

	@Test(timeout = 30000)
	public void checkerGoesThroughEveryFileIncludingTheCorruptOne() throws Exception {
		// Same JDK and class path as this test, with tmp's root as the working directory, so
		// checkerlogs/checkerlogs.txt is created there; stdout and stderr both go to console.txt.
		Process checker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				MmapQueueFileChecker.class.getName(), base).directory(tmp.getRoot()).redirectErrorStream(true)
						.redirectOutput(new File(tmp.getRoot(), "console.txt")).start();
		// The checker must exit with 0 even though q-2_0.bin holds a corrupt record.
		assertEquals(0, checker.waitFor());
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "checkerlogs/checkerlogs.txt").toPath()), StandardCharsets.UTF_8);
		for (String file : new String[] {"q-1_0.bin", "q-1_1.bin", "q-2_0.bin"}) {
			// Each of the three data files, the corrupt one included, needs its finish line, and
			// the message text is matched exactly as the checker writes it.
			assertTrue(log, log.contains("check finished for for " + new File(base, file).getPath()));
		}
	}

	@Test
	public void viewerLogsTheFiveMetaInts() throws Exception {
		List<String> lines = new ArrayList<>();
		// formatMessage keeps only the message with its parameters filled in, without the time or
		// level, so the lines can be compared exactly.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.add(new SimpleFormatter().formatMessage(record));
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(MMapMetaDataViewer.class.getName());
		logger.addHandler(handler);
		try {
			// The three-argument call logs the five meta values: version 1, write file 1
			// (q-1_1.bin), write position 2 * RECORD = 82 for its two records, and read file and
			// position 0, since nothing was read. The two-argument call logs only the usage line.
			MMapMetaDataViewer.main(new String[] {base, "q-1", "q-1.meta"});
			MMapMetaDataViewer.main(new String[] {base, "q-1"});
		} finally {
			// The logger is shared across the JVM, so the handler is removed even when main
			// throws.
			logger.removeHandler(handler);
		}
		assertEquals(Arrays.asList("Version ---------------->1", "Write File Number ------>1", "Write File Position----->" + 2 * RECORD,
				"ReadFile Number -------->0", "Read File Position------>0", "USAGE arg should be ---> queuedirectory queuename metafilename"), lines);
	}
}
