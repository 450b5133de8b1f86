package com.zoho.logs.sampler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.common.util.TargetJvm;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
			Matcher cpu = Pattern.compile("CPU %:(\\d+)").matcher(text);
			assertTrue(cpu.find());
			int percent = Integer.parseInt(cpu.group(1));
			assertTrue(text, percent > 0 && percent <= 110);
		} finally {
			TargetJvm.stop(target);
		}
	}

	@Test
	public void cpuPercentIsTheShareOfTheInterval() {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(Thread.currentThread().getId());
		ThreadInfoBean idle = new ThreadInfoBean(info, 0, 0);
		ThreadInfoBean busy = new ThreadInfoBean(info, 0, 0);
		idle.updateCPUUsageTime(0, 0, 1_000_000_000L);
		busy.updateCPUUsageTime(500_000_000L, 400_000_000L, 1_000_000_000L);
		List<ThreadInfoBean> beans = new ArrayList<>(Arrays.asList(idle, busy));
		Collections.sort(beans);
		assertSame(busy, beans.get(0));
		assertTrue(busy.toString(), busy.toString().contains("\nCPU %:50\nUser CPU %:40\n"));
	}
}

