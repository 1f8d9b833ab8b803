/*
 * Reads and removes keys in each resource's cached INSID_VS_PROFILER map; a missing map yields
 * null.
 */
package com.manageengine.apminsight.server.util;

import com.manageengine.apminsight.server.APMInsightCacheAPI;

import java.util.Map;

/** Stand-in for the server's profiler status helpers over the INSID_VS_PROFILER cache entry. */
public class APMInsightUtil {

	private static Map<String, String> getProfilerEntry(long resourceId) {
		return (Map<String, String>) APMInsightCacheAPI.getFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", resourceId));
	}

	public static Object getProfilerStatusFromCache(long resourceId) {
		Map<String, String> entry = getProfilerEntry(resourceId);
		return entry == null ? null : entry.get("in_progress");
	}

	public static Object getProfilerEnableTimeFromCache(long resourceId) {
		Map<String, String> entry = getProfilerEntry(resourceId);
		return entry == null ? null : entry.get("enabletime");
	}

	public static void removeProfilerEnableTimeFromCache(long resourceId) {
		Map<String, String> entry = getProfilerEntry(resourceId);
		if (entry != null) {
			entry.remove("enabletime");
		}
	}
}
