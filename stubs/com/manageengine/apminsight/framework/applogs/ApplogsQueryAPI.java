package com.manageengine.apminsight.framework.applogs;

import com.manageengine.apminsight.server.RequestInfo;

/** Stand-in for the framework's app-logs query builder. */
public class ApplogsQueryAPI {

	/** The condition that keeps the rows of the request's scope, such as "appid = 1". */
	public static String constructResourceIdCheck(RequestInfo requestInfo) {
		return requestInfo.getScope().column + " = " + requestInfo.getScopeId();
	}
}
