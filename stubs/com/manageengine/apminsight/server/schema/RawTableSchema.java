package com.manageengine.apminsight.server.schema;

/** Stand-in for the server's schema of the raw exceptions table. */
public class RawTableSchema {

	public enum Column { collectiontime, appid, insid, txnid, exceptionid, count }
}
