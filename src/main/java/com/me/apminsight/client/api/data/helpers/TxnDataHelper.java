package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.framework.applogs.ApplogsQueryAPI;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import org.json.simple.JSONArray;

/** Transaction data of the app-logs store. */
public class TxnDataHelper {

	/** Transactions by exception count, most first, at most limit; entityName and expName filter when given. */
	public static JSONArray getTxnsDataListFromAllTracesLogs(RequestInfo rInfo, int limit, String entityName, String expName) {
		String store = ExceptionDataHelper.APPLOGS_STORE;
		String query = SQLQueryAPI.getSQLString("logs.get.txn.list.byexccount", store, ApplogsQueryAPI.constructResourceIdCheck(rInfo));
		JSONArray txns = InsightUtilApi.queryDataFromAppLogs(store, rInfo.getTimePair(), "DESC", query,
				ExceptionDataHelper.getTxnPattern(entityName), ExceptionDataHelper.getTxnPattern(expName));
		return ExceptionDataHelper.limit(txns, limit);
	}
}
