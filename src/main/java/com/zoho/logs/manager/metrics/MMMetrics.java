/*
 * Counts log events in memory per org, service, log type, numeric type and UTC hour, keeping one
 * LogCounter per key in a loading cache. markMeter increments counters, getCurrentMMStats reports
 * each positive delta as a JSON object built from its key, and resetMMStats commits every counter.
 * All three methods are static and share that one cache.
 */
package com.zoho.logs.manager.metrics;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMMetrics {
	private static LoadingCache<MMMetricsNameWrapper, LogCounter> metricsCache = CacheManager.createCache(
			new CacheManager.CacheName(MMMetrics.class, "MMMetricsCache"), 2000L, 90L, TimeUnit.MINUTES,
			new MMMetricsCacheLoader());

	private static final Logger LOGGER = Logger.getLogger(MMMetrics.class.getName());

	/**
	 * Creates a fresh LogCounter the first time a key is requested, so markMeter never has to
	 * insert keys itself.
	 */
	private static class MMMetricsCacheLoader extends CacheLoader<MMMetricsNameWrapper, LogCounter> {
		@Override
		public LogCounter load(final MMMetricsNameWrapper key) {
			return new LogCounter();
		}
	}

	public static void markMeter(String orgId, String service, String logtype, int type, long timeInMillis) {
		try {
			// Event times are bucketed to the start of their UTC hour; events at 10:05 and 10:55
			// UTC share one key and counter, while 11:00 starts a new one.
			MMMetricsNameWrapper key = new MMMetricsNameWrapper(orgId, service, logtype, type,
					StartEndTime.getHourStartTimeInMillisUTC(timeInMillis));
			metricsCache.get(key).inc();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating agent metrics", e);
		}
	}

	public static JSONArray getCurrentMMStats() {
		ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap();
		Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
		JSONArray result = new JSONArray();
		while (itr.hasNext()) {
			Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
			try {
				// The key's toString produces JSON object text, which is parsed back here so the
				// count can be added to it.
				JSONObject value = new JSONObject(entry.getKey().toString());
				long count = entry.getValue().getDelta();
				value.put("count", count);
				// Entries whose delta is zero or negative are left out; an error on one entry is
				// logged and the loop goes on.
				if (count > 0) {
					result.put(value);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting agent metrics", e);
			}
		}
		return result;
	}

	public static void resetMMStats() {
		ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap();
		Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
			try {
				// Each counter is committed on its own, and a failing entry is logged without
				// stopping the rest.
				entry.getValue().commit();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while resetting agent metrics", e);
			}
		}
	}

}
