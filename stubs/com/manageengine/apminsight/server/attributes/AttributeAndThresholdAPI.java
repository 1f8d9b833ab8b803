package com.manageengine.apminsight.server.attributes;

import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;

/** Stand-in for the server's attribute service: an instance's availability from the instances table. */
public class AttributeAndThresholdAPI {

	public static AvailabilityState getAvailability(Long resourceId, ResourceType resourceType) {
		String sql = SQLQueryAPI.getSQLString("get.availability", resourceType.column);
		return AvailabilityState.valueOf((String) APMInsightDBUtil.query(sql, resourceId).get(0).get("availability"));
	}
}
