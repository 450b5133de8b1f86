/*
 * Gives Caffeine caches the same naming scheme as the Guava-based manager: a CacheName that joins
 * a class's simple name and extra parts with "#" and keeps the result. It also provides a Caffeine
 * builder with statistics recording turned on. There is no registry or stats reporting here;
 * callers build their caches from getCacheBuilder themselves.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.util.Iterators;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Caffeine;
import com.zoho.logs.shaded.com.google.common.base.Joiner;

import java.util.logging.Logger;

public class CaffeineCacheManager {

	private static final Logger LOGGER		= Logger.getLogger(CaffeineCacheManager.class.getName());
	
    private static final String JOINER_STRING = "#";
	
	static private boolean cacheManagerEnabled = true;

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
            if(name == null) {
                name = formName(clazz, names);
            }
            return name;
        }
        
    }
	
	public static CacheName formName(Class<?> clazz, Object... names) {
        return new CacheName(clazz, names);
    }

	/**
	 * Caffeine's stats stay empty unless recordStats is set on the builder, so callers need to
	 * start from this builder to get figures.
	 */
	static Caffeine<Object, Object> getCacheBuilder() {
		Caffeine<Object, Object> newBuilder = Caffeine.newBuilder();
		if(cacheManagerEnabled) {
			newBuilder = newBuilder.recordStats();
		}
		return newBuilder;
	}

}
