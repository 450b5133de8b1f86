package com.zoho.logs.common.cache;

import com.zoho.logs.shaded.com.google.common.cache.AbstractCache;
import com.zoho.logs.shaded.com.google.common.cache.CacheBuilder;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.CacheStats;
import com.zoho.logs.shaded.com.google.common.cache.ForwardingLoadingCache;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.com.google.common.cache.RemovalListener;
import com.zoho.logs.shaded.com.google.common.util.concurrent.ExecutionError;
import com.zoho.logs.shaded.com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A LoadingCache whose get does not wait for another thread's load of the same key: on a miss the
 * calling thread runs the loader itself and the first value stored wins, so concurrent misses of
 * one key may load it more than once but all get the same cached value. A plain Guava loading
 * cache (CacheManager.createBlockingCache) makes them wait instead.
 *
 * The cache records Guava stats (hits and misses of the Guava cache, plus the loads made this way)
 * and tracks itself with CacheManager unless told not to. When the calling thread has
 * enabled LoadingCacheStatsThreadLocal, each get also counts a request, and a miss, there.
 */
public class NonBlockingLoadingCache<K, V> extends ForwardingLoadingCache<K, V> {

    private final LoadingCache<K, V> delegate;
    private final CacheLoader<? super K, V> loader;
    private final AbstractCache.SimpleStatsCounter loads = new AbstractCache.SimpleStatsCounter();

    public NonBlockingLoadingCache(CacheManager.CacheName name, long maxCacheSize, int concurrencyLevel, CacheLoader<? super K, V> loader) {
        this(name, maxCacheSize, concurrencyLevel, loader, true);
    }

    public NonBlockingLoadingCache(CacheManager.CacheName name, long maxCacheSize, int concurrencyLevel, CacheLoader<? super K, V> loader, boolean track) {
        this(name, CacheManager.getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel), loader, track);
    }

    public NonBlockingLoadingCache(CacheManager.CacheName name, long maxCacheSize, int concurrencyLevel, long expireDuration, TimeUnit timeUnit,
            CacheLoader<? super K, V> loader) {
        this(name, maxCacheSize, concurrencyLevel, expireDuration, timeUnit, loader, true);
    }

    public NonBlockingLoadingCache(CacheManager.CacheName name, long maxCacheSize, int concurrencyLevel, long expireDuration, TimeUnit timeUnit,
            CacheLoader<? super K, V> loader, boolean track) {
        this(name, CacheManager.getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel).expireAfterWrite(expireDuration, timeUnit),
                loader, track);
    }

    public NonBlockingLoadingCache(CacheManager.CacheName name, long maxCacheSize, long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
        this(name, CacheManager.getCacheBuilder().maximumSize(maxCacheSize).expireAfterWrite(expireDuration, timeUnit), loader, true);
    }

    public NonBlockingLoadingCache(CacheManager.CacheName name, long maxCacheSize, int concurrencyLevel, CacheLoader<? super K, V> loader,
            RemovalListener<? super K, V> listener) {
        this(name, CacheManager.getCacheBuilder().maximumSize(maxCacheSize).concurrencyLevel(concurrencyLevel).removalListener(listener), loader, true);
    }

    private NonBlockingLoadingCache(CacheManager.CacheName name, CacheBuilder<? super K, ? super V> builder, CacheLoader<? super K, V> loader, boolean track) {
        this.delegate = builder.build(loader);
        this.loader = loader;
        CacheManager.track(name, this, track);
    }

    @Override
    protected LoadingCache<K, V> delegate() {
        return delegate;
    }

    /**
     * Never returns null: a loader returning null throws CacheLoader.InvalidCacheLoadException. A
     * checked loader exception comes as ExecutionException, an unchecked one as
     * UncheckedExecutionException and an Error as ExecutionError, as in Guava.
     */
    @Override
    public V get(K key) throws ExecutionException {
        boolean threadStats = LoadingCacheStatsThreadLocal.isLoadingCacheStatsEnabled();
        if (threadStats) {
            LoadingCacheStatsThreadLocal.getLoadingCacheInfo().incLoadingCacheRequestCount();
        }
        V value = delegate.getIfPresent(key);
        if (value != null) {
            return value;
        }
        if (threadStats) {
            LoadingCacheStatsThreadLocal.getLoadingCacheInfo().incLoadingCacheMissCount();
        }
        V loaded = null;
        long start = System.nanoTime();
        try {
            loaded = loader.load(key);
        } catch (RuntimeException e) {
            throw new UncheckedExecutionException(e);
        } catch (Error e) {
            throw new ExecutionError(e);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new ExecutionException(e);
        } finally {
            if (loaded != null) {
                loads.recordLoadSuccess(System.nanoTime() - start);
            } else {
                loads.recordLoadException(System.nanoTime() - start);
            }
        }
        if (loaded == null) {
            throw new CacheLoader.InvalidCacheLoadException("CacheLoader returned null for key " + key + ".");
        }
        V existing = delegate.asMap().putIfAbsent(key, loaded);
        return existing != null ? existing : loaded;
    }

    @Override
    public CacheStats stats() {
        return delegate.stats().plus(loads.snapshot());
    }

    @Override
    public V getUnchecked(K key) {
        try {
            return get(key);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }
}
