/*
 * Runs Sampler against a separate JVM started by TargetJvm, taking two samples one second apart
 * into a file. The report must list busy-worker first, contain no Long.MAX_VALUE, and give a CPU
 * percentage of 1 to 110. The target JVM is stopped even when an assertion fails.
 */
package com.zoho.logs.sampler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.common.util.TargetJvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamplerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void busiestThreadComesFirstWithItsShareOfTheInterval() throws Exception {
		Process target = TargetJvm.start();
		try {
			File file = tmp.newFile("sample.txt");
			Sampler.main(new String[] {"-pid", String.valueOf(target.pid()), "-file", file.getPath(), "-interval", "1", "-count", "2"});
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// threads with no CPU before the second sample must not sort first as NaN or Infinity
			assertTrue(text, text.startsWith("ThreadName:busy-worker\n"));
			assertFalse(text, text.contains(String.valueOf(Long.MAX_VALUE)));
			// The first CPU % match belongs to the first listed thread, which is busy-worker.
			Matcher cpu = Pattern.compile("CPU %:(\\d+)").matcher(text);
			assertTrue(cpu.find());
			int percent = Integer.parseInt(cpu.group(1));
			// An idle busy-worker would give 0 and fail, as would a value above 110.
			assertTrue(text, percent > 0 && percent <= 110);
		} finally {
			TargetJvm.stop(target);
		}
	}
}
