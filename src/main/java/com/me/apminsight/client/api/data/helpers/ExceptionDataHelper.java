package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.applogs.ApplogsQueryAPI;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Exception and error data of a request's scope and window: counts from the raw exceptions table
 * and txnmetrics, traces from the app-logs store. A transaction pattern is a transaction id or a
 * transaction type; null matches every transaction.
 */
public class ExceptionDataHelper {

	static final String APPLOGS_STORE = "s247apmexceptions";
	private static final String[] TRACE_COLUMNS = {"collectiontime", "txnname", "exception", "message", "trace"};

	public static String getTxnPattern(String txnType) {
		return StringUtils.isEmptyString(txnType) ? "%" : txnType;
	}

	/** The ids, comma separated, of the exceptions whose names contain search; empty when none does. */
	public static String getMatchedMetaData(RequestInfo rInfo, String search) {
		return APMInsightDBUtil.query(SQLQueryAPI.getSQLString("get.exc.meta.matched"), contains(search)).stream()
				.map(row -> row.get("exceptionid").toString()).collect(Collectors.joining(","));
	}

	/** Exceptions with their counts, most first; exceptionIds is an id list or the exceptionid column. */
	public static List<Map<String, Object>> getExceptionList(RequestInfo rInfo, String exceptionIds, String txnPattern) {
		String sql = SQLQueryAPI.getSQLString("get.exc.list", exceptionIds, ApplogsQueryAPI.constructResourceIdCheck(rInfo));
		return APMInsightDBUtil.queryInWindow(rInfo.getTimePair(), sql, txnPattern, getTxnPattern(txnPattern));
	}

	public static List<Map<String, Object>> getTransactionListByExceptionCount(RequestInfo rInfo, ResourceType resourceType, int limit) {
		String sql = SQLQueryAPI.getSQLString("get.txn.list.byexccount", ApplogsQueryAPI.constructResourceIdCheck(rInfo));
		return APMInsightDBUtil.queryInWindow(rInfo.getTimePair(), sql, limit);
	}

	/** Errors by transaction, most first. */
	public static List<Map<String, Object>> getErrorsList(RequestInfo rInfo, String txnPattern) {
		String sql = SQLQueryAPI.getSQLString("get.err.list.bytxn", ApplogsQueryAPI.constructResourceIdCheck(rInfo));
		return APMInsightDBUtil.queryInWindow(rInfo.getTimePair(), sql, txnPattern, getTxnPattern(txnPattern));
	}

	/** Errors per 100 requests; null without requests. */
	public static Object getErrorRateFromApmData(RequestInfo rInfo) {
		String sql = SQLQueryAPI.getSQLString("get.err.rate", ApplogsQueryAPI.constructResourceIdCheck(rInfo));
		return APMInsightDBUtil.queryInWindow(rInfo.getTimePair(), sql).get(0).get("error_rate");
	}

	public static JSONArray getExceptionsListFromLogs(RequestInfo rInfo, String search, Integer traceCount, Boolean alltraces, String txnName) {
		return limit(getListFromLogs(rInfo, 0, search, txnName), traceCount);
	}

	public static JSONArray getTopExceptionList(RequestInfo rInfo, String search, Boolean bttn, String txnName) {
		return getListFromLogs(rInfo, 0, search, StringUtils.getAsBoolean(bttn) ? txnName : null);
	}

	public static JSONArray getErrorListFromLogs(RequestInfo rInfo, Boolean alltraces, String txnName) {
		return getListFromLogs(rInfo, 1, null, txnName);
	}

	public static JSONArray getTopErrorList(RequestInfo rInfo, String search, Boolean bttn, String txnName) {
		return getListFromLogs(rInfo, 1, search, StringUtils.getAsBoolean(bttn) ? txnName : null);
	}

	/** The newest exception trace of the scope in the window; empty when there is none. */
	public static JSONObject getRecentExceptionTrace(RequestInfo rInfo) {
		String query = SQLQueryAPI.getSQLString("logs.get.raw.alltraces.err.excep.list", APPLOGS_STORE, ApplogsQueryAPI.constructResourceIdCheck(rInfo), 0);
		JSONArray traces = InsightUtilApi.queryDataFromAppLogs(APPLOGS_STORE, rInfo.getTimePair(), "DESC", query);
		return traces.isEmpty() ? new JSONObject() : (JSONObject) traces.get(0);
	}

	/** Each trace row as [collectiontime, txnname, exception, message, trace]. */
	public static JSONArray getAllTracesErrorRawList(JSONArray traces) {
		JSONArray rawList = new JSONArray();
		for (Object trace : traces) {
			JSONArray item = new JSONArray();
			for (String column : TRACE_COLUMNS) {
				item.add(((JSONObject) trace).get(column));
			}
			rawList.add(item);
		}
		return rawList;
	}

	/** Names of type 0 (exceptions) or 1 (errors) of the app-logs store with their counts, most first. */
	private static JSONArray getListFromLogs(RequestInfo rInfo, int type, String search, String txnName) {
		String query = SQLQueryAPI.getSQLString("logs.get.top.list", APPLOGS_STORE, ApplogsQueryAPI.constructResourceIdCheck(rInfo));
		return InsightUtilApi.queryDataFromAppLogs(APPLOGS_STORE, rInfo.getTimePair(), "DESC", query, type, contains(search), getTxnPattern(txnName));
	}

	private static String contains(String search) {
		return "%" + (search == null ? "" : search) + "%";
	}

	static JSONArray limit(JSONArray rows, Integer count) {
		if (count != null && rows.size() > count) {
			rows.subList(count, rows.size()).clear();
		}
		return rows;
	}
}
