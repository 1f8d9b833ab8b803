/*
 * Serves the exception and error views as static entry points. Each short overload fills the
 * missing arguments with null and calls the next longer one, ending at the fullest form. That form
 * builds a RequestInfo from the URI and optional JSON, then picks a data source: the
 * all-traces/bttn flags go to the top-list helpers, the applogs_data custom flag goes to the log
 * helpers, and all other requests query by a transaction pattern. Any exception is handed to
 * handleApiException, and its result is returned in place of data.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.applogs.ApplogsQueryAPI;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.schema.RawTableSchema;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.ExceptionDataHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;
import com.me.apminsight.client.api.graphs.GraphDataHelper;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExceptionAPI extends APMInsightBaseAPI {

	public static Object getExceptionsDataList(String requestURI,String search,Integer traceCount) throws Exception {
		return getExceptionsDataList(requestURI,search,traceCount,null,null);
	}
	public static Object getExceptionsDataList(String requestURI, String search,Integer traceCount, String txnType, String jsonInput) throws Exception{
		return getExceptionsDataList(requestURI, search, traceCount, txnType, jsonInput, null);
	}

	public static Object getExceptionsDataList(String requestURI, String search,Integer traceCount, String txnType, String jsonInput, Boolean alltraces) throws Exception{
		return getExceptionsDataList(requestURI, search, traceCount, txnType, jsonInput, alltraces, null, null, null);
	}

	/**
	 * The branch order matters: the all-traces or bttn check wins over applogs_data, which wins
	 * over the pattern query. Search filtering applies in all three paths.
	 */
	public static Object getExceptionsDataList(String requestURI, String search,Integer traceCount, String txnType, String jsonInput, Boolean alltraces, Boolean bttn, String txnName, String expName) throws Exception{
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI, jsonInput);
			// getAsBoolean is used so a null flag counts as false and the branch is skipped.
			if(StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(bttn)) {
				return ExceptionDataHelper.getTopExceptionList(requestInfo, search, bttn, txnName);
			}

			// The cast assumes the request parser always sets applogs_data. If it is absent,
			// unboxing throws, and the catch below returns the handled error.
			if((Boolean)requestInfo.getCustom("applogs_data")) {
				return ExceptionDataHelper.getExceptionsListFromLogs(requestInfo,search,traceCount,alltraces, txnName);
			}


			// A transaction-scoped request narrows the query to that one transaction. For example,
			// resource id "42" becomes the pattern "42". Any other scope builds a pattern from
			// txnType.
			Long transactionId = requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? Long.valueOf(requestInfo.getResourceId()) :null	;
			String txnPattern = transactionId == null ? ExceptionDataHelper.getTxnPattern(txnType) : transactionId.toString();

			// With no search text, the list is keyed on the exceptionid column name. Otherwise
			// getMatchedExc first resolves the search to matching ids.
			return StringUtils.isEmptyString(search) ? ExceptionDataHelper.getExceptionList(requestInfo, RawTableSchema.Column.exceptionid.name(), txnPattern): getMatchedExc(requestInfo, search, txnPattern);

		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	public static Object getTransactionByExceptionCount(String requestURI, Integer traceLimit, String jsonInput) throws Exception {
		return getTransactionByExceptionCount(requestURI,traceLimit,jsonInput,null, null);
	}

	public static Object getTransactionByExceptionCount(String requestURI, Integer traceLimit,String jsonInput, Boolean isAllTraces, String entityName) throws Exception {
		return getTransactionByExceptionCount(requestURI, traceLimit, jsonInput, isAllTraces, null, entityName, null);
	}

	/**
	 * traceLimit defaults to 3 on both paths. For example, null gives 3 and 10 stays 10.
	 */
	public static Object getTransactionByExceptionCount(String requestURI, Integer traceLimit,String jsonInput, Boolean isAllTraces, Boolean bttn, String entityName, String expName) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI, jsonInput);
			if(StringUtils.getAsBoolean(isAllTraces) || StringUtils.getAsBoolean(bttn)) {
				// entityName and expName are used only on this all-traces path; the count path
				// ignores them.
				return TxnDataHelper.getTxnsDataListFromAllTracesLogs(requestInfo, traceLimit != null ? traceLimit : 3, entityName, expName);
			}
			return ExceptionDataHelper.getTransactionListByExceptionCount(requestInfo, ResourceType.TRANSACTION, (traceLimit != null ? traceLimit: 3));
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	public static Object getExceptionsRawData(String requestURI) throws Exception {
		return getExceptionsRawData(requestURI,null);
	}

	public static Object getExceptionsRawData(String requestURI,String jsonInput) throws Exception {
		return getExceptionsRawData(requestURI,jsonInput, null, null);
	}
	public static Object getExceptionsRawData(String requestURI,Boolean isAllTraces, String entityName) throws Exception {
		return getExceptionsRawData(requestURI,null,isAllTraces, entityName);
	}

	/**
	 * Unlike the list methods, only isAllTraces switches the source here; there is no bttn flag.
	 */
	public static Object getExceptionsRawData(String requestURI,String jsonInput ,Boolean isAllTraces, String entityName) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			if(StringUtils.getAsBoolean(isAllTraces)) {
				return getExcepRawList(requestInfo, entityName);
			}
			// The default path reads graph data through the named query
			// "get.exc.graphdata.byexcid" with its flag set to true.
			return GraphDataHelper.getExceptionRawData(requestInfo,"get.exc.graphdata.byexcid",true,null);
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * Returns an empty ArrayList when the search matches no ids, so no list query runs on an empty
	 * id string.
	 */
	public static Object getMatchedExc(RequestInfo rInfo, String search, String txnPattern) {
		String matchIds = ExceptionDataHelper.getMatchedMetaData(rInfo, search);
		return StringUtils.isEmptyString(matchIds) ? new ArrayList<>() : ExceptionDataHelper.getExceptionList(rInfo, matchIds, txnPattern);
	}



	public static Object getErrorsList(String requestURI) throws Exception {
		return getErrorsList(requestURI, null, null);
	}

	public static Object getErrorsList(String requestURI, String txnType, String jsonInput) throws Exception {
		return getErrorsList(requestURI, txnType, jsonInput, null, null);
	}

	public static Object getErrorsList(String requestURI, String txnType, String jsonInput, String search, Boolean alltraces) throws Exception {
		return getErrorsList(requestURI, txnType, jsonInput, search, alltraces, null, null, null);
	}

	/**
	 * The fullest error-list form has the same three-way source choice as getExceptionsDataList,
	 * plus a branch on the request's attribute.
	 */
	public static Object getErrorsList(String requestURI, String txnType, String jsonInput, String search, Boolean alltraces, Boolean bttn, String txnName, String expName) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI, jsonInput);
			if(StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(bttn)) {
				return ExceptionDataHelper.getTopErrorList(requestInfo, search, bttn, txnName);
			}
			if((Boolean)requestInfo.getCustom("applogs_data")) {
				return ExceptionDataHelper.getErrorListFromLogs(requestInfo,alltraces, txnName);
			}
			// Only the "count" attribute gets the transaction-pattern list. Every other attribute,
			// including an empty one, falls through to the combined rate-and-count object.
			if(!StringUtils.isEmptyString(requestInfo.getAttribute()) && requestInfo.getAttribute().equals("count")) {
				Long transactionId = requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? Long.valueOf(requestInfo.getResourceId()) : null;
				String txnPattern = transactionId == null ? ExceptionDataHelper.getTxnPattern(txnType) : transactionId.toString();

				return ExceptionDataHelper.getErrorsList(requestInfo, txnPattern);
			}
			JSONObject json = new JSONObject();
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_rate, ExceptionDataHelper.getErrorRateFromApmData(requestInfo));
			// Here txnType is passed as given rather than turned into a pattern first.
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_count,ExceptionDataHelper.getErrorsList(requestInfo, txnType));
			return json;
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	public static Object getRecentExceptionTrace(String requestURI, String jsonInput) throws Exception {
		try {
			return ExceptionDataHelper.getRecentExceptionTrace(constructRequestInfo(API_VIEW_URL_PATTERN,requestURI, jsonInput));
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * Reads raw exception or error rows for the all-traces view from the application logs,
	 * filtered to the request's resource. Any request URL containing "exc" selects the exception
	 * kind (0); all others select errors (1).
	 */
	public static Object getExcepRawList(RequestInfo requestInfo, String txnName) throws Exception{
        // last parameter: 0 for exception requests, 1 for error requests
        Object[] queryParams = {
                "s247apmexceptions", 
                ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                requestInfo.getRequestUrl().contains("exc")  ? 0 : 1
                };

        // The named SQL template is filled in order with the log table name, the resource id check
        // and the kind flag.
        String query = SQLQueryAPI.getSQLString("logs.get.raw.alltraces.err.excep.list",queryParams);
        // Queries over the request's time window, newest first. The query text is trimmed before
        // it is sent.
        JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmexceptions", requestInfo.getTimePair(), "DESC", query.trim());	
        // A null result becomes an empty array, so callers always get a JSONArray.
        if(queryResult == null) {
        	return new JSONArray();
        }
        return ExceptionDataHelper.getAllTracesErrorRawList(queryResult);
	}
	
}
