package com.manageengine.apminsight.common.util;

/** Stand-in for the framework's string helpers: the conversions the handlers call. */
public class StringUtils {

	public static boolean isEmptyString(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean getAsBoolean(Object value) {
		return value != null && Boolean.parseBoolean(value.toString());
	}

	public static Integer getAsInteger(Object value) {
		return value == null ? null : Integer.valueOf(value.toString());
	}

	public static Long getAsLong(Object value) {
		return value == null ? null : Long.valueOf(value.toString());
	}
}
