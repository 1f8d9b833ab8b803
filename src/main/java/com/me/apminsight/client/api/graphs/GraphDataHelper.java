package com.me.apminsight.client.api.graphs;

import com.manageengine.apminsight.framework.applogs.ApplogsQueryAPI;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Graph data of the raw tables. */
public class GraphDataHelper {

	/** Each exception id with its [collectiontime, count] points from the keyed query; it takes no filter. */
	public static JSONObject getExceptionRawData(RequestInfo rInfo, String queryKey, boolean isRawData, String filter) {
		String sql = SQLQueryAPI.getSQLString(queryKey, ApplogsQueryAPI.constructResourceIdCheck(rInfo));
		JSONObject graphData = new JSONObject();
		for (Map<String, Object> row : APMInsightDBUtil.queryInWindow(rInfo.getTimePair(), sql)) {
			JSONArray points = (JSONArray) graphData.computeIfAbsent(row.get("exceptionid").toString(), id -> new JSONArray());
			JSONArray point = new JSONArray();
			point.add(row.get("collectiontime"));
			point.add(row.get("count"));
			points.add(point);
		}
		return graphData;
	}
}
