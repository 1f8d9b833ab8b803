package com.manageengine.apminsight.server;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the cache server: an in-memory map with an expiry per key; an expired key reads as absent. */
public class APMInsightCacheAPI {

	private static final Map<String, Object> CACHE = new HashMap<>();
	private static final Map<String, Long> EXPIRY = new HashMap<>();

	public static String getCacheKeyWithId(String prefix, Long id) {
		return prefix + "_" + id;
	}

	public static synchronized void addToCache(String key, Object value) {
		CACHE.put(key, value);
		EXPIRY.remove(key);
	}

	public static synchronized void setExpire(String key, int seconds) {
		EXPIRY.put(key, System.currentTimeMillis() + seconds * 1000L);
	}

	public static synchronized Object getFromCache(String key) {
		Long expiry = EXPIRY.get(key);
		if (expiry != null && expiry <= System.currentTimeMillis()) {
			CACHE.remove(key);
			EXPIRY.remove(key);
		}
		return CACHE.get(key);
	}
}
