/*
 * Keys for error rate and error count in response data.
 */
package com.me.apminsight.client.api;

public interface APMInsightAPIConstants {

	interface COMMON_DATA_KEYS {
		String error_rate = "error_rate";
		String error_count = "error_count";
	}
}
