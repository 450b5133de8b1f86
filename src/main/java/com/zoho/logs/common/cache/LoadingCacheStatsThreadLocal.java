/*
 * Keeps per-thread request and miss counters for loading caches, plus an enable flag.
 * getLoadingCacheInfo lazily creates a separate instance for each thread.
 * setLoadingCacheStatsEnabled returns the previous flag so a caller can restore it. clear drops
 * the thread's instance, so the next access starts with zero counts and the flag off.
 */
package com.zoho.logs.common.cache;

public class LoadingCacheStatsThreadLocal {
	
	/**
	 * The counters are plain ints with no synchronization; each thread's get on this thread-local
	 * returns that thread's own instance.
	 */
	private static final ThreadLocal<LoadingCacheStatsThreadLocal> LOADING_CACHE_STATS_THREAD_LOCAL = new ThreadLocal<LoadingCacheStatsThreadLocal>();
	
	private boolean loadingCacheStatsEnabled = false;

	private int loadingCacheRequestCount = 0;
	private int loadingCacheMissCount = 0;
	
	public void incLoadingCacheRequestCount() {
		loadingCacheRequestCount++;
	}
	
	public int getLoadingCacheRequestCount() {
		return loadingCacheRequestCount;
	}
	
	public void setLoadingCacheRequestCount(int loadingCacheRequestCount) {
		this.loadingCacheRequestCount = loadingCacheRequestCount;
	}
	
	public void incLoadingCacheMissCount() {
		loadingCacheMissCount++;
	}
	
	public int getLoadingCacheMissCount() {
		return loadingCacheMissCount;
	}
	
	public void setLoadingCacheMissCount(int loadingCacheMissCount) {
		this.loadingCacheMissCount = loadingCacheMissCount;
	}
	
	public static LoadingCacheStatsThreadLocal getLoadingCacheInfo() {
		LoadingCacheStatsThreadLocal loadingCacheThreadInfo = LOADING_CACHE_STATS_THREAD_LOCAL.get();
		if(loadingCacheThreadInfo == null) {
			loadingCacheThreadInfo = new LoadingCacheStatsThreadLocal();
			LOADING_CACHE_STATS_THREAD_LOCAL.set(loadingCacheThreadInfo);
		}
		return loadingCacheThreadInfo;
	}
	
	/**
	 * 
	 * @param loadingCacheStatsEnabled
	 * @return previous value
	 */
	public static boolean setLoadingCacheStatsEnabled(boolean loadingCacheStatsEnabled) {
		// Both reads go through getLoadingCacheInfo, which creates the instance if it is absent,
		// so this works even on a thread that has never touched the stats.
		boolean val = getLoadingCacheInfo().loadingCacheStatsEnabled;
		getLoadingCacheInfo().loadingCacheStatsEnabled = loadingCacheStatsEnabled;
		return val;
	}
	
	public static boolean isLoadingCacheStatsEnabled() {
		return getLoadingCacheInfo().loadingCacheStatsEnabled;
	}
	
	public static void clear() {
		LOADING_CACHE_STATS_THREAD_LOCAL.set(null);
	}
	
}
