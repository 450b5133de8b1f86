package com.zoho.logs.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CacheManagerTest {

	@Test
	public void loadsOnMissAndShowsInCacheStats() throws Exception {
		AtomicInteger loads = new AtomicInteger();
		LoadingCache<String, String> cache = CacheManager.createCacheForSimpleKey(CacheManager.formName(CacheManagerTest.class, "upper"), 10, 1,
				new CacheLoader<String, String>() {
					@Override
					public String load(String key) throws Exception {
						loads.incrementAndGet();
						if (key.isEmpty()) {
							throw new Exception("empty key");
						}
						return key.equals("null") ? null : key.toUpperCase();
					}
				});
		assertEquals("A", cache.get("a"));
		assertEquals("A", cache.get("a"));
		assertEquals(1, loads.get());
		assertEquals(1, cache.size());
		try {
			cache.get("");
			fail();
		} catch (ExecutionException e) {
			assertEquals("empty key", e.getCause().getMessage());
		}
		try {
			cache.get("null");
			fail();
		} catch (CacheLoader.InvalidCacheLoadException expected) {
		}

		JSONObject stats = null;
		JSONArray all = CacheManager.getCacheStats();
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			if ("CacheManagerTest".equals(row.optString("CLASS_NAME")) && "upper".equals(row.optString("NAME"))) {
				stats = row;
			}
		}
		assertEquals(1L, stats.getLong("HitCount"));
		assertEquals(3L, stats.getLong("MissCount"));
		assertEquals(1L, stats.getLong("LoadSuccessCount"));
		assertEquals(1L, stats.getLong("Size"));
		assertTrue(stats.getBoolean("IsLoadingCache"));
	}

	@Test
	public void missDoesNotWaitForAnotherThreadsLoadOfTheSameKey() throws Exception {
		CountDownLatch firstLoadStarted = new CountDownLatch(1);
		CountDownLatch releaseFirstLoad = new CountDownLatch(1);
		AtomicInteger loads = new AtomicInteger();
		LoadingCache<String, Integer> cache = CacheManager.createCacheForSimpleKey(CacheManager.formName(CacheManagerTest.class, "slow"), 10, 1,
				new CacheLoader<String, Integer>() {
					@Override
					public Integer load(String key) throws Exception {
						int n = loads.incrementAndGet();
						if (n == 1) {
							firstLoadStarted.countDown();
							releaseFirstLoad.await(10, TimeUnit.SECONDS);
						}
						return n;
					}
				}, false);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<Integer> slow = executor.submit(() -> cache.get("k"));
			assertTrue(firstLoadStarted.await(10, TimeUnit.SECONDS));
			// The first load is still running; this get loads on its own thread and stores first.
			assertEquals(Integer.valueOf(2), cache.get("k"));
			releaseFirstLoad.countDown();
			// The slower load finds a value already stored and returns that one.
			assertSame(cache.get("k"), slow.get(10, TimeUnit.SECONDS));
		} finally {
			releaseFirstLoad.countDown();
			executor.shutdownNow();
		}
	}
}
