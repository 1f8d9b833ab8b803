package com.manageengine.apminsight.server.dao;

import java.util.Map;

/** Stand-in for the server's application record: its instances by id, in id order. */
public class ApplicationInfo {

	private final Map<Long, InstanceInfo> instances;

	public ApplicationInfo(Map<Long, InstanceInfo> instances) {
		this.instances = instances;
	}

	public Long[] getInstanceIds() {
		return instances.keySet().toArray(new Long[0]);
	}

	public InstanceInfo getInstanceInfoById(Long instanceId) {
		return instances.get(instanceId);
	}
}
