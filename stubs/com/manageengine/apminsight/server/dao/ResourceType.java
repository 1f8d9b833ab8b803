package com.manageengine.apminsight.server.dao;

/** Stand-in for the server's resource types, each with the column that holds its id. */
public enum ResourceType {
	APPLICATION("appid"), INSTANCE("insid"), TRANSACTION("txnid");

	public final String column;

	ResourceType(String column) {
		this.column = column;
	}
}
