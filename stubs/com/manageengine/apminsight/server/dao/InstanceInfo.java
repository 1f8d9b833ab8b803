package com.manageengine.apminsight.server.dao;

/** Stand-in for the server's instance record: a row of the instances table. */
public class InstanceInfo {

	private final String instanceName;
	private final double agentVersion;

	public InstanceInfo(String instanceName, double agentVersion) {
		this.instanceName = instanceName;
		this.agentVersion = agentVersion;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public double getAgentVersion() {
		return agentVersion;
	}
}
