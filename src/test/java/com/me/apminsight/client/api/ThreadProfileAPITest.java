/*
 * Checks the ThreadProfileAPI handlers on the data.sql rows and on dump files written under
 * target/dumps. Profiling status lives in the in-memory APMInsightCacheAPI, so a profiler request
 * stores status that later detail calls read, and a test can put its own status map in the cache.
 * An analysed dump is produced once and then read back with the same result.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.manageengine.apminsight.server.APMInsightCacheAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThreadProfileAPITest {

	/**
	 * Four thread headers, three of them with a state line: one RUNNABLE and two WAITING, the
	 * counts the analysis test expects.
	 */
	static final String DUMP = "\"main\" #1\n   java.lang.Thread.State: RUNNABLE\n\"worker\" #2\n   java.lang.Thread.State: WAITING (parking)\n"
			+ "\"idle\" #3\n   java.lang.Thread.State: WAITING (on object monitor)\n\"VM Thread\" os_prio=0\n";

	@BeforeAll
	static void loadData() throws Exception {
		ExceptionAPITest.loadData();
		Files.createDirectories(Path.of("target/dumps"));
		// Each file is named after a block id, matching the blockid and the target/dumps path that
		// the dump rows hold.
		for (String blockId : new String[] {"b1", "b2", "b3"}) {
			Files.writeString(Path.of("target/dumps", blockId), DUMP);
		}
	}

	static Map<?, ?> details(String uri) throws Exception {
		// Error answers are maps too, so callers can look for an "error" key.
		return (Map<?, ?>) ThreadProfileAPI.getThreadProfileDetails(uri);
	}

	@Test
	void profilerRequestStoresStatusThatDetailsShow() throws Exception {
		// The answer echoes the requested duration with result true.
		assertEquals("{\"duration\":300,\"result\":true}", ExceptionAPITest.json(ThreadProfileAPI.sendProfilerRequest("/action/application/1", "{\"duration\":300,\"n_value\":5}")));
		// Profile rows come newest first as [collectiontime, insid, duration, reason].
		assertEquals("{\"profilingDuration\":300,\"threadList\":[[2000,5,120,\"cpu\"],[1000,4,60,\"slow\"]],\"profilingInProgress\":true}", ExceptionAPITest.json(details("/view/application/1")));
		// After the application-1 request, instance 4 reports profiling in progress and instance 5
		// does not.
		assertEquals(true, details("/view/instance/4").get("profilingInProgress"));
		assertEquals(false, details("/view/instance/5").get("profilingInProgress"));
	}

	@Test
	void noInstanceToProfileOrNoNValue() throws Exception {
		Map<?, ?> response = (Map<?, ?>) ThreadProfileAPI.sendProfilerRequest("/action/application/2", "{\"duration\":300,\"n_value\":5}");
		assertEquals(false, response.get("result"));
		// The alert is a message key, not display text.
		assertEquals("apminsight.profiling.alert.version", response.get("alertMessage"));
		// Map.of equals the returned JSONObject because Map equality compares entries, not
		// classes.
		assertEquals(Map.of("error", "java.lang.NullPointerException: Cannot invoke \"java.lang.Integer.toString()\" because \"nValue\" is null"),
				ThreadProfileAPI.sendProfilerRequest("/action/instance/6", "{\"duration\":300}"));
		assertEquals(false, details("/view/application/2").get("profilingInProgress"));
		// "app" is not a scope the URI pattern accepts, so the answer is an error object.
		assertNotNull(details("/view/app/1").get("error"));
	}

	@Test
	void enableTimeAloneShowsDisablePeriodUntilItPasses() throws Exception {
		// The map stays mutable because the handler edits this same cached object; 3599000 ms is
		// 59 minutes 59 seconds ahead.
		Map<String, String> status = new HashMap<>(Map.of("enabletime", String.valueOf(System.currentTimeMillis() + 3599000)));
		// The key is "INSID_VS_PROFILER_6", the prefix and id joined by "_".
		APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", 6L), status);
		assertEquals("59 Minutes", details("/view/instance/6").get("disablePeriod"));
		// An enable time of 1000 ms has long passed.
		status.put("enabletime", "1000");
		assertNull(details("/view/instance/6").get("disablePeriod"));
		// The handler removes the passed enabletime from the cached map itself.
		assertNull(status.get("enabletime"));
	}

	@Test
	void onDemandThreadDumps() throws Exception {
		// Dumps come newest first, so b3 leads for application 1.
		assertEquals("b3", ((Map<?, ?>) ((List<?>) ThreadProfileAPI.getThreadDump("/view/application/1", null)).get(0)).get("blockid"));
		assertEquals("[]", ExceptionAPITest.json(ThreadProfileAPI.getThreadDump("/view/instance/5", null)));
		assertNotNull(((Map<?, ?>) ThreadProfileAPI.getThreadDump("/view/app/1", null)).get("error"));
	}

	@Test
	void automationThreadDumpsWithInstanceNames() throws Exception {
		// Each row holds the threaddumps columns, newest first, with the instance name appended
		// last.
		assertEquals("[[2000,5,\"b2\",\"automation\",\"target/dumps\",null,1,\"web-2\"],[1000,4,\"b1\",\"automation\",\"target/dumps\",null,1,\"web-1\"]]",
				ExceptionAPITest.json(ThreadProfileAPI.getThreadDumpList("/view/instance/4")));
	}

	@Test
	void threadDumpFileByCollectionTime() throws Exception {
		assertEquals(Map.of("content", DUMP), ThreadProfileAPI.getThreadDumpFile("/view/application/1", 1000L));
		// No dump at 999 gives an empty map, not null.
		assertEquals(Map.of(), ThreadProfileAPI.getThreadDumpFile("/view/application/1", 999L));
	}

	@Test
	void analysedOnceThenReadBack() throws Exception {
		Map<?, ?> analysis = ThreadProfileAPI.getAnalysedThreadDumpFile("/view/application/1", 3000L);
		// The "VM Thread" header has no state line, so it counts toward threads but under no
		// state.
		assertEquals(Map.of("threads", 4L, "threadsByState", Map.of("RUNNABLE", 1L, "WAITING", 2L)), analysis);
		// Analysing records target/dumps/analysed as the analysedpath of the dump row.
		assertEquals("target/dumps/analysed", ((Map<?, ?>) ((List<?>) ThreadProfileAPI.getThreadDump("/view/instance/4", null)).get(0)).get("analysedpath"));
		// The second call reads back the stored analysis and must equal the first.
		assertEquals(analysis, ThreadProfileAPI.getAnalysedThreadDumpFile("/view/application/1", 3000L));
	}
}
