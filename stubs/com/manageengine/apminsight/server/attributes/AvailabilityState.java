package com.manageengine.apminsight.server.attributes;

/** Stand-in for the server's availability states, as the instances table names them. */
public enum AvailabilityState {
	AVAILABLE, TROUBLE, CRITICAL, DOWN
}
