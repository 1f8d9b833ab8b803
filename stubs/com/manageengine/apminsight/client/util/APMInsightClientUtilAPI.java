package com.manageengine.apminsight.client.util;

/** Stand-in for the client's formatting helpers. */
public class APMInsightClientUtilAPI {

	private static final String[] UNITS = {"Days", "Hours", "Minutes", "Seconds"};
	private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L};

	/** Value-unit pairs, largest first, zero parts left out, such as "59 Minutes 58 Seconds". */
	public static String convertTimeStampToTimePeriod(long millis) {
		StringBuilder period = new StringBuilder();
		for (int i = 0; i < UNITS.length; i++) {
			long value = millis / UNIT_MILLIS[i];
			millis %= UNIT_MILLIS[i];
			if (value > 0) {
				period.append(period.length() > 0 ? " " : "").append(value).append(' ').append(UNITS[i]);
			}
		}
		return period.toString();
	}
}
