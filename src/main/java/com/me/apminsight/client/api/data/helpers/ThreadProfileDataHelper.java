package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Thread profiles and thread dumps of a scope; a dump row holds the threaddumps columns in table order. */
public class ThreadProfileDataHelper {

	/** The scope's thread profiles in the window, newest first, each as [collectiontime, insid, duration, reason]. */
	public static List<List> getAllThreadProfileDetails(long scopeId, RequestInfo rInfo) {
		String sql = SQLQueryAPI.getSQLString("get.threadprofiles", rInfo.getScope().column);
		List<List> profiles = new ArrayList<>();
		for (Map<String, Object> row : APMInsightDBUtil.queryInWindow(rInfo.getTimePair(), sql, scopeId)) {
			profiles.add(new ArrayList<>(row.values()));
		}
		return profiles;
	}

	/** The scope's on-demand thread dumps in the window, newest first. */
	public static Object getThreadDumpDetails(long scopeId, RequestInfo rInfo) {
		return getThreadDumps(rInfo, rInfo.getScope().column, scopeId, "ondemand");
	}

	/** The application's automation thread dumps in the window, newest first. */
	public static List<Object[]> getAutomationThreadDumpList(RequestInfo rInfo) {
		List<Object[]> dumps = new ArrayList<>();
		for (Map<String, Object> row : getThreadDumps(rInfo, "appid", rInfo.getApplicationId(), "automation")) {
			dumps.add(row.values().toArray());
		}
		return dumps;
	}

	/** The scope's dump taken at collectionTime; null when there is none. */
	public static Object[] getThreadDumpFileRow(RequestInfo rInfo, Long collectionTime) {
		String sql = SQLQueryAPI.getSQLString("get.threaddump.row", rInfo.getScope().column);
		List<Map<String, Object>> rows = APMInsightDBUtil.query(sql, rInfo.getScopeId(), collectionTime);
		return rows.isEmpty() ? null : rows.get(0).values().toArray();
	}

	private static List<Map<String, Object>> getThreadDumps(RequestInfo rInfo, String column, Long id, String type) {
		String sql = SQLQueryAPI.getSQLString("get.threaddumps", column);
		return APMInsightDBUtil.queryInWindow(rInfo.getTimePair(), sql, id, type);
	}
}
