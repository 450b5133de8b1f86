/*
 * Memoizes TimeZone lookups by id in a shared static loading cache built through CacheManager, so
 * an id is resolved by TimeZone.getTimeZone once per cached entry and later calls reuse that
 * instance.
 */
package com.zoho.logs.common.date;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeZoneInfo {
    private static LoadingCache<String, TimeZone> timeZoneCache = CacheManager.createCacheForSimpleKey(new CacheManager.CacheName(TimeZone.class,"TimeZone"),
            500L, 2, 1L, TimeUnit.DAYS, new TimeZoneCacheLoader());

    public static TimeZone getTimeZone(String id) throws Exception {
        // An unknown id is not an error here: TimeZone.getTimeZone yields GMT for it, and that GMT
        // zone is cached under the given id.
        return timeZoneCache.get(id);
    }

    private static class TimeZoneCacheLoader extends CacheLoader<String, TimeZone> {

        @Override
        public TimeZone load(String key){
            return TimeZone.getTimeZone(key);
        }
    }
}
