package com.manageengine.apminsight.common.logging;

import java.util.logging.Logger;

/** Stand-in for the framework's logging: the client logger is a java.util.logging logger. */
public class APMInsightLogger {

	private static final Logger CLIENT_LOGGER = Logger.getLogger("apminsight.client");

	public static Logger getClientLogger() {
		return CLIENT_LOGGER;
	}
}
