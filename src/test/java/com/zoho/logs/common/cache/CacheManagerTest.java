/*
 * Checks a CacheManager loading cache end to end: the loader runs only on a miss, a thrown
 * exception or a null result reaches the caller instead of being cached, and the cache's counters
 * show up in the stats listing under its class and name.
 */
package com.zoho.logs.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CacheManagerTest {

	@Test
	public void loadsOnMissAndShowsInCacheStats() throws Exception {
		// Counts loader calls, so the test can tell a cache hit from a reload.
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
		// The second get was a hit, so two reads cost one load.
		assertEquals(1, loads.get());
		assertEquals(1, cache.size());
		try {
			cache.get("");
			fail();
		} catch (ExecutionException e) {
			// The loader's checked exception arrives wrapped in ExecutionException, and nothing is
			// stored for the key.
			assertEquals("empty key", e.getCause().getMessage());
		}
		try {
			// For this key the loader returns null, which a loading cache refuses with
			// InvalidCacheLoadException.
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
		// Misses are "a" once, "" and "null", so 3; only "a" loaded, giving 1 hit, 1 success and
		// size 1.
		assertEquals(3L, stats.getLong("MissCount"));
		assertEquals(1L, stats.getLong("LoadSuccessCount"));
		assertEquals(1L, stats.getLong("Size"));
		assertTrue(stats.getBoolean("IsLoadingCache"));
	}
}
