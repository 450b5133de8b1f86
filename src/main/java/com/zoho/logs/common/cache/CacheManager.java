/*
 * Builds Guava caches with preset size, concurrency and expiry settings, turns on statistics
 * recording for them, and registers each one under a string name in a process-wide registry so
 * that getCacheStats can later report per-cache hit, miss, eviction and load figures as JSON.
 * Plain caches are built here and passed to track. Loader-based caches are handed to
 * NonBlockingLoadingCache, except in createBlockingCache, which builds a plain Guava LoadingCache.
 * CacheName supplies the registry key by joining a class's simple name and extra parts with "#",
 * and getCacheStats splits that key back into class name and cache name.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CollectionUtil;
import com.zoho.logs.common.util.Iterators;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.wrapper.KeyBase;
import com.zoho.logs.shaded.com.google.common.base.Joiner;
import com.zoho.logs.shaded.com.google.common.cache.Cache;
import com.zoho.logs.shaded.com.google.common.cache.CacheBuilder;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.CacheStats;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.com.google.common.cache.RemovalListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CacheManager API for maintaining the Guava Caches used in the application and get their statistics
 */
public class CacheManager {
	
    private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
    /**
     * CacheName joins its parts with this separator and getCacheStats splits the key on it, so
     * both uses must keep the same character.
     */
    private static final String JOINER_STRING = "#";
    
    /*
     * Map of cache name to the caches registered under it.
     */
    private static Cache<String, List<Cache>> CACHES;
    
    /**
     * Read by the static block, track and getCacheBuilder. Static initializers run in textual
     * order, so this initializer runs before the static block below, and the registry is built
     * while the flag is true.
     */
    private static boolean cacheManagerEnabled = true; 
    
    static {
    	// With softValues, the garbage collector may reclaim the registry's lists under memory
    	// pressure, after which those caches no longer appear in getCacheStats. When the flag is
    	// false the registry stays null, and track returns before touching it.
    	if(cacheManagerEnabled) {
            CACHES = CacheBuilder.newBuilder().softValues().build();        		
    	} else {
    		CACHES = null;
    	}
    }
    
    /**
     * Adds the cache to the list stored under the string form of its name. A second cache created
     * with the same name is appended, so getCacheStats reports both as separate entries. Any
     * exception is logged as a warning and swallowed, so a registration problem never stops the
     * factory methods from returning their cache.
     */
    static void track(CacheName cacheName, Cache cache, boolean track) {
        try {
            if (!cacheManagerEnabled || !track) {
                return;
            }
            String name;
            // A null name is registered under the empty string, which getCacheStats later reports
            // with an empty CLASS_NAME and no NAME.
            if (cacheName == null) {
                LOGGER.log(Level.INFO, "Encountered null cache name for {0}.", cache);
                name = "";
            } else {
                name = cacheName.toString();
            }
            // The first registration for a name stores a new list; later registrations add to the
            // stored list in place rather than putting it again.
            List<Cache> existingCaches = CACHES.getIfPresent(name);
            if (existingCaches == null) {
                List<Cache> singleElementList = CollectionUtil.singleElementList(cache);
                CACHES.put(name, singleElementList);
            } else {
                existingCaches.add(cache);
            }
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "{0} exception during track operation for {1}", new Object[]{e, cacheName});
        }
    }
    
    public static CacheName formName(Class<?> clazz, Object... names) {
        return new CacheName(clazz, names);
    }
    
    /**
     * Guava fills in stats() counts only when recordStats is set, so without it every figure in
     * getCacheStats would stay at zero. Every factory method in this class starts from this
     * builder.
     */
    static CacheBuilder<Object, Object> getCacheBuilder() {
        CacheBuilder<Object, Object> newBuilder = CacheBuilder.newBuilder();
        if(cacheManagerEnabled) {
        	newBuilder = newBuilder.recordStats();
        }
        return newBuilder;
    }
    
    /**
     * Sets no size limit and no expiry, so entries stay until they are removed explicitly.
     */
    public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, int concurrencyLevel) {
        Cache<K, V> cache = getCacheBuilder().concurrencyLevel(concurrencyLevel).build();
        track(name, cache, true);
        return cache;
    }
    
    /**
     * Size-bounded: Guava evicts entries as the count nears maxCacheSize, and each eviction shows
     * up in EvictionCount.
     */
    public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, long maxCacheSize, int concurrencyLevel) {
        Cache<K, V> cache = getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel).build();
        track(name, cache, true);
        return cache;
    }
    
    /**
     * Same settings as the KeyBase overload above, but accepts any key type.
     */
    public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize, int concurrencyLevel) {
        Cache<K, V> cache = getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel).build();
        track(name, cache, true);
        return cache;
    }
    
    /**
     * Entries expire a fixed time after they were last written, not after they were last read.
     */
    public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, long expireDuration, TimeUnit timeUnit) {
        Cache<K, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).build();
        track(name, cache, true);
        return cache;
    }
    
    public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, int concurrencyLevel, long expireDuration, TimeUnit timeUnit) {
        Cache<K, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).concurrencyLevel(concurrencyLevel).build();
        track(name, cache, true);
        return cache;
    }
    
    /*
     * Plain Guava LoadingCache: callers block while the loader runs. See {@link NonBlockingLoadingCache} for the
     * non-blocking variant.
     */
    public static <K extends KeyBase, V> LoadingCache<K, V> createBlockingCache(CacheName name, long maxCacheSize,
            int concurrencyLevel, long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
        LoadingCache<K, V> cache = getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel)
                .expireAfterWrite(expireDuration, timeUnit).build(loader);
        track(name, cache, true);
        return cache;
    }
    
    public static <K extends KeyBase, V> Cache<K, V> createCache(CacheName name, int concurrencyLevel, long expireDuration, TimeUnit timeUnit) {
        Cache<K, V> cache = getCacheBuilder().concurrencyLevel(concurrencyLevel).expireAfterWrite(expireDuration, timeUnit).build();
        track(name, cache, true);
        return cache;
    }
    
    public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long expireDuration, TimeUnit timeUnit) {
        Cache<K, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).build();
        track(name, cache, true);
        return cache;
    }
    
    public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName name, long expireDuration,
    		TimeUnit timeUnit, RemovalListener<K, V> removalListener) {
        Cache<K, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).removalListener(removalListener).build();
        track(name, cache, true);
        return cache;
    }
    
    /**
     * The loader-based overloads from here on return a NonBlockingLoadingCache and do not call
     * track themselves; overloads that take a track flag pass it through to that class.
     */
    public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize, int concurrencyLevel,
                                                                        CacheLoader<? super K, V> loader) {
        return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader);
    }
    
    public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize, int concurrencyLevel,
    		CacheLoader<? super K, V> loader, boolean track) {
    	return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, track);
    }
    
    public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize, int concurrencyLevel,
                                                                        CacheLoader<? super K, V> loader) {
        // Delegates with track set to true.
        return createCacheForSimpleKey(name, maxCacheSize, concurrencyLevel, loader, true);
    }
    
    public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize, int concurrencyLevel, long expireDuration, TimeUnit timeUnit, 
                                                                        CacheLoader<? super K, V> loader) {
        return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, timeUnit, loader);
    }
    
    public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize, int concurrencyLevel,
    		CacheLoader<? super K, V> loader, boolean track) {
    	return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, track);
    }
    
    /**
     * Differs from the other concurrency-and-expiry simple-key overload only in taking an int
     * duration, which widens to long for expireAfterWrite. The parameter named minutes is passed
     * as given, whatever unit it holds.
     */
    public static <K, V> Cache<K, V> createCacheForSimpleKey(CacheName cacheName, int concurrencyLevel, int expireDuration, TimeUnit minutes) {
        Cache<K, V> cache = getCacheBuilder().concurrencyLevel(concurrencyLevel).expireAfterWrite(expireDuration, minutes).build();
        track(cacheName, cache, true);
        return cache;
    }
    
    public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, int maxCacheSize, int concurrencyLevel, long expireDuration, 
    		TimeUnit unit, CacheLoader<? super K, V> loader, boolean track) {
    	return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, unit, loader, track);
    }
    
    public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize, long expireDuration,
            TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
        return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, expireDuration, timeUnit, loader);
    }
    
    public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize, int concurrencyLevel,
            long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
        return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, expireDuration, timeUnit, loader);
    }
    
    public static <K extends KeyBase, V> LoadingCache<K, V> createCache(CacheName name, long maxCacheSize, int concurrencyLevel,
                                                                        CacheLoader<? super K, V> loader, RemovalListener<? super K, V> listener) {
        return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, listener);
    }
    
    public static <K, V> LoadingCache<K, V> createCacheForSimpleKey(CacheName name, long maxCacheSize, int concurrencyLevel,
                                                                        CacheLoader<? super K, V> loader, RemovalListener<? super K, V> listener) {
        return new NonBlockingLoadingCache<K, V>(name, maxCacheSize, concurrencyLevel, loader, listener);
    }
    
    /**
     * Emits one JSON object per registered cache while walking a live view of the registry. The
     * key is split at the first "#" only: "OrderService#users#5" gives CLASS_NAME "OrderService"
     * and NAME "users#5", while a key with no "#" gives only CLASS_NAME.
     */
    public static JSONArray getCacheStats() {
    	JSONArray containerJson = new JSONArray();
    	for(Map.Entry<String, List<Cache>> e : CACHES.asMap().entrySet()) {
        	for (Cache<?, ?> cache: e.getValue()) {
        		JSONObject json = cacheStatsToJsonObject(cache);
                String[] classAndCacheName = e.getKey().split(JOINER_STRING, 2);
                json.put("CLASS_NAME", classAndCacheName[0]);
                if(classAndCacheName.length >= 2) {
                    json.put("NAME", classAndCacheName[1]);
                }
                containerJson.put(json);
        	}
    	}
    	return containerJson;
    }
    
    /**
     * Transforms a CacheStats object to a JSONObject form.
     * @param cache cache.
     * @return JSONObject
     */
    private static JSONObject cacheStatsToJsonObject(Cache<?, ?> cache) {
    	// Counts are cumulative since the cache was built. Each count is written twice, once as
    	// the raw number and once as a *_Readable string from StringUtil.humanReadableNumber.
    	// Guava returns a hit rate of 1.0 and a miss rate of 0.0 when there have been no requests,
    	// so an unused cache shows HitRate 1.0.
    	JSONObject json = new JSONObject();
    	CacheStats stats = cache.stats();
    	long hitCount = stats.hitCount();
    	long missCount = stats.missCount();
    	long evictionCount = stats.evictionCount();
    	long loadSuccessCount = stats.loadSuccessCount();
    	long loadExceptionCount = stats.loadExceptionCount();
    	long requestCount = stats.requestCount();
    	// Guava measures total load time and average load penalty in nanoseconds. The casts to
    	// long below drop any fraction before the values are turned into readable durations.
    	double totalLoadTime = stats.totalLoadTime();
    	double averageLoadPenalty = NumberUtil.getRoundedDecimal(4, stats.averageLoadPenalty());
        json.put("HitCount", hitCount);
        json.put("HitCount_Readable", StringUtil.humanReadableNumber(hitCount));
        json.put("HitRate", NumberUtil.getRoundedDecimal(4, stats.hitRate()));
        json.put("MissCount", missCount);
        json.put("MissCount_Readable", StringUtil.humanReadableNumber(missCount));
        json.put("MissRate", NumberUtil.getRoundedDecimal(4, stats.missRate()));
        // Guava's size is an approximate entry count and can include entries that have expired but
        // have not yet been cleaned up.
        json.put("Size", cache.size());
        json.put("IsLoadingCache", (cache instanceof LoadingCache));
        json.put("EvictionCount", evictionCount);
        json.put("EvictionCount_Readable", StringUtil.humanReadableNumber(evictionCount));
        json.put("LoadSuccessCount", loadSuccessCount);
        json.put("LoadSuccessCount_Readable", StringUtil.humanReadableNumber(loadSuccessCount));
        json.put("LoadExceptionCount", loadExceptionCount);
        json.put("LoadExceptionCount_Readable", StringUtil.humanReadableNumber(loadExceptionCount));
        json.put("LoadExceptionRate", NumberUtil.getRoundedDecimal(4, stats.loadExceptionRate()));
        json.put("AverageLoadPenalty", NumberUtil.getRoundedDecimal(4, averageLoadPenalty));
        json.put("AverageLoadPenalty_Readable", DateUtil.humanReadableFromNanos((long) NumberUtil.getRoundedDecimal(4, averageLoadPenalty)));
        json.put("RequestCount", requestCount);
        json.put("RequestCount_Readable", StringUtil.humanReadableNumber(requestCount));
        json.put("TotalLoadTime", totalLoadTime);
        json.put("TotalLoadTime_Readable", DateUtil.humanReadableFromNanos((long) totalLoadTime));
    	return json;
    }
    
    /**
     * Registry key for a cache. It keeps the class and the parts as given. The joined string is
     * built on the first toString call and reused afterwards, so later changes to the names array
     * are not reflected in the key.
     */
    public static class CacheName {
        
        private static final Joiner JOINER = Joiner.on(JOINER_STRING);
        
        Class<?> clazz;
        Object[] names;
        
        String name = null;
        
        public CacheName(Class<?> clazz, Object... names) {
            super();
            this.clazz = clazz;
            this.names = names;
        }
        
        private static String formName(Class<?> clazz, Object... names) {
            return JOINER.join(Iterators.iterable(clazz.getSimpleName(), names));
        }

        @Override
        public String toString() {
            // Lazy initialisation without locking: concurrent first calls may each compute the
            // string, and with unchanged inputs they produce equal values.
            if(name == null) {
                name = formName(clazz, names);
            }
            return name;
        }
        
    }
}
