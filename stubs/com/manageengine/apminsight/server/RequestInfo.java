package com.manageengine.apminsight.server;

import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;

import org.json.simple.JSONObject;

/** Stand-in for the server's parsed request: the URI's scope, transaction, attribute and time window, and the body. */
public class RequestInfo {

	private final String requestUrl;
	private final ResourceType scope;
	private final Long scopeId;
	private final String transactionId;
	private final String attribute;
	private final long[] timePair;
	private final JSONObject customs;

	public RequestInfo(String requestUrl, String scope, Long scopeId, String transactionId, String attribute, long[] timePair, JSONObject customs) {
		this.requestUrl = requestUrl;
		this.scope = ResourceType.valueOf(scope.toUpperCase());
		this.scopeId = scopeId;
		this.transactionId = transactionId;
		this.attribute = attribute;
		this.timePair = timePair;
		this.customs = customs;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public ResourceType getScope() {
		return scope;
	}

	public Long getScopeId() {
		return scopeId;
	}

	public ResourceType getResourceType() {
		return transactionId == null ? scope : ResourceType.TRANSACTION;
	}

	public String getResourceId() {
		return transactionId == null ? scopeId.toString() : transactionId;
	}

	public String getAttribute() {
		return attribute;
	}

	/** Start and end of the window, in ms. */
	public long[] getTimePair() {
		return timePair;
	}

	public Long getApplicationId() {
		return scope == ResourceType.APPLICATION ? scopeId : APMInsightDBUtil.getAppIdForInsId(scopeId);
	}

	public Object getCustom(String key) {
		return customs.get(key);
	}
}
