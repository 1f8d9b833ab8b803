package com.manageengine.apminsight.server.util;

import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the server's utilities: the app-logs service (its queries run on the H2 store), the
 * stored thread dump files, and the sign-in service (the system user).
 */
public class InsightUtilApi {

	private static final Pattern THREAD_STATE = Pattern.compile("java\\.lang\\.Thread\\.State: (\\w+)");

	/** Runs an app-logs query on the time pair, then params, with order appended to its closing ORDER BY. */
	public static JSONArray queryDataFromAppLogs(String table, long[] timePair, String order, String query, Object... params) {
		JSONArray result = new JSONArray();
		for (Map<String, Object> row : APMInsightDBUtil.queryInWindow(timePair, query + " " + order, params)) {
			result.add(new JSONObject(row));
		}
		return result;
	}

	public static String readStoredDateFromFile(String folder, String blockId, boolean compressed) throws IOException {
		return Files.readString(Path.of(folder, blockId));
	}

	/** Counts the dump's threads, all and by state, into <folder>/analysed/<blockId>, and records that folder in the row. */
	public static JSONObject storeAnalysedThreadDumpFile(RequestInfo requestInfo, Object[] dumpRow) throws IOException {
		String dump = readStoredDateFromFile((String) dumpRow[4], (String) dumpRow[2], false);
		JSONObject threadsByState = new JSONObject();
		Matcher matcher = THREAD_STATE.matcher(dump);
		while (matcher.find()) {
			threadsByState.merge(matcher.group(1), 1L, (a, b) -> (Long) a + (Long) b);
		}
		JSONObject analysis = new JSONObject();
		analysis.put("threads", dump.lines().filter(line -> line.startsWith("\"")).count());
		analysis.put("threadsByState", threadsByState);
		Path folder = Path.of((String) dumpRow[4], "analysed");
		Files.createDirectories(folder);
		Files.writeString(folder.resolve((String) dumpRow[2]), analysis.toJSONString());
		APMInsightDBUtil.query(SQLQueryAPI.getSQLString("set.threaddump.analysedpath"), folder.toString(), dumpRow[0], dumpRow[1]);
		return analysis;
	}

	public static String getActualUserId() {
		return System.getProperty("user.name");
	}
}
