/*
 * Exercises several shared utilities, each test on its own: a thread pool whose queue state shows
 * in the stats table, a memory-mapped counter file, hashing with base16 and base64 codecs, number
 * formatting, distinct error code strings, and a named-group regex with a time limit. The pool
 * test shares a latch with its blocking task. The counter test puts user.home back after using the
 * temporary folder.
 */
package com.zoho.logs.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.logs.common.exception.ErrorCode;
import com.zoho.logs.common.exception.GridValidationException.GridErrorCodes;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes;
import com.zoho.logs.common.exception.LogSearchException.SearchErrorCodes;
import com.zoho.logs.common.exception.RuntimeLogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.thread.AppThreadPoolExecutor;
import com.zoho.logs.common.thread.AppThreadPoolStats;
import com.zoho.logs.common.util.mmap.MMapCounter;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the first row whose optString of key equals value, so value must not be null. When
	 * no row matches, it throws an AssertionError carrying the whole table, so a failing test
	 * shows what the stats held.
	 */
	private static JSONObject row(JSONArray rows, String key, String value) {
		for (int i = 0; i < rows.length(); i++) {
			if (value.equals(rows.getJSONObject(i).optString(key))) {
				return rows.getJSONObject(i);
			}
		}
		throw new AssertionError(value + " not in " + rows);
	}

	@Test
	public void poolShowsInItsStats() throws Exception {
		AppThreadPoolExecutor pool = new AppThreadPoolExecutor(1, 1, 1, "shared-tools-test", true, false);
		// The latch keeps the first task on the only worker, so later tasks have to queue.
		CountDownLatch release = new CountDownLatch(1);
		try {
			pool.execute(() -> {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			});
			// The second task waits in the queue and the third is expected to be rejected. So the
			// queue holds one task at most, and the stats row then reports a queue size of 1.
			pool.execute(() -> {});
			try {
				pool.execute(() -> {});
				fail();
			} catch (RejectedExecutionException expected) {
			}
			assertTrue(pool.isQueueFull());
			assertEquals(1, row(AppThreadPoolStats.getStats(), "NAME", "shared-tools-test").getInt("CURRENT_QUEUE_SIZE"));
		} finally {
			// Releasing the latch before shutdown lets the blocked worker finish; otherwise its
			// thread would wait on the latch for good.
			release.countDown();
			pool.shutdown();
		}
	}

	@Test
	public void mmapCounterCountsAndResetsWholeSlot() throws Exception {
		String home = System.getProperty("user.home");
		MMapCounter counter;
		// The counter's file is created under user.home, so the property points at the temporary
		// folder only for the constructor. It is put back in finally even if construction throws.
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			counter = new MMapCounter("test", "shared-tools-test", 16);
		} finally {
			System.setProperty("user.home", home);
		}
		// The counter's folder under user.home is made with its file.
		assertTrue(new File(tmp.getRoot(), "logs/agentstats/shared-tools-test").exists());
		// 2^32 + 5 = 4294967301 needs more than 32 bits. After increement(8) adds one at offset 8,
		// the total of 4294967302 shows the slot at 0 kept all its bits. After reset(0), only the
		// 1 at offset 8 is left.
		counter.increement(0, (1L << 32) + 5);
		counter.increement(8);
		assertEquals((1L << 32) + 6, counter.getCount());
		counter.reset(0);
		assertEquals(0L, counter.getCurrentValue(0));
		assertEquals(1L, counter.getCount());
	}

	@Test
	public void hashesAndEncodings() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecureUtils.base16Encode(SecureUtils.md5("abc")));
		assertArrayEquals(SecureUtils.sha256("abc"), SecureUtils.base16Decode(SecureUtils.base16Encode(SecureUtils.sha256("abc"))));
		assertEquals(Objects.hash("a", 1L, "b"), HashUtil.hash("a", 1L, "b"));
		// "??>>" is 0x3F 0x3F 0x3E 0x3E. The fourth sextet of its first group is 62, which
		// standard base64 writes as '+' and the URL alphabet as '-'. The URL form also drops the
		// "==" padding, giving "Pz8-Pg" against "Pz8+Pg==", and base64Decode is expected to take
		// both.
		byte[] data = "??>>".getBytes(StandardCharsets.UTF_8);
		assertEquals("Pz8-Pg", EncodeUtil.base64UrlEncode(data));
		assertArrayEquals(data, EncodeUtil.base64Decode("Pz8-Pg"));
		assertArrayEquals(data, EncodeUtil.base64Decode("Pz8+Pg=="));
	}

	@Test
	public void nonExponentialNumberKeepsSmallFractions() {
		// A whole value comes back equal to the long 10000000 rather than in exponent form, while
		// 1.0E-4 keeps its fraction instead of being cut to zero.
		assertEquals(10000000L, NumberUtil.getNonExponentialNumber(1.0E7));
		assertEquals(1.0E-4, NumberUtil.getNonExponentialNumber(1.0E-4));
	}

	@Test
	public void errorCodesOfEachKindAreDistinct() {
		// Codes only have to differ within one enum, so the set is new for each. add returns false
		// on the first repeat, which fails with the code's name.
		for (ErrorCode[] codes : new ErrorCode[][] {LogManagerErrorCodes.values(), SearchErrorCodes.values(), GridErrorCodes.values(), LogAgentErrorCodes.values()}) {
			Set<String> seen = new HashSet<>();
			for (ErrorCode code : codes) {
				assertTrue(code + " repeats " + code.getErrorCodeAsString(), seen.add(code.getErrorCodeAsString()));
			}
		}
	}

	@Test
	public void namedCapturesAndRunawayPatternTimesOut() {
		// The unnamed group (x )? is optional, so "INFO x hello" and "INFO hello" both match. A
		// lowercase level does not, and captures then returns null.
		AppNamedRegexPattern pattern = AppNamedRegexPattern.compile("(?<level>[A-Z]+) (x )?(?<msg>.*)");
		Map<String, Object> captures = pattern.captures("INFO x hello");
		assertEquals("INFO", captures.get("level"));
		assertEquals("hello", captures.get("msg"));
		// The overload with a leading 1 is expected to give a map of just one entry for the same
		// kind of line.
		assertEquals(1, pattern.captures(1, "INFO hello").size());
		assertNull(pattern.captures("lower case"));
		try {
			// The repeated (.*a){12} against a long run of a's with no x makes the matcher
			// backtrack through a huge number of splits. With the trailing limit of 10, the call
			// is expected to stop with REGEX_TIMEOUT instead of running on.
			AppNamedRegexPattern.compile("(.*a){12}x").captures("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", 10);
			fail();
		} catch (RuntimeLogException e) {
			assertEquals(LogException.LogErrorCodes.REGEX_TIMEOUT, e.getErrorCode());
		}
	}
}
