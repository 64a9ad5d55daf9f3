/*
 * Holds the "details" part of a result in JSON: server log entries, client session data and the
 * server invocation ID. All fields start as null, so Gson's default settings leave out any field
 * that was never set.
 */
package com.valrotra.datamodel.restful.v2.wrapper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonElement;
import com.valrotra.datamodel.restful.RServerLogEntry;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

import java.util.List;
import java.util.Map;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class ResultDetailsNode {
	private List<RServerLogEntry> serverLogEntries = null;
	/**
	 * The field is transient, so Gson neither writes nor reads proceed hints through this class.
	 */
	private transient Map<String, Object> proceedHint = null;
	private Map<String, JsonElement> clientSessionData = null;
	private String serverInvocationID = null;

	public List<RServerLogEntry> getServerLogEntries() {
		return serverLogEntries;
	}

	public void setServerLogEntries(List<RServerLogEntry> serverLogEntries) {
		this.serverLogEntries = serverLogEntries;
	}

	public Map<String, Object> getProceedHint() {
		return proceedHint;
	}

	public void setProceedHint(Map<String, Object> proceedHint) {
		this.proceedHint = proceedHint;
	}

	public Map<String, JsonElement> getClientSessionData() {
		return clientSessionData;
	}

	public void setClientSessionData(Map<String, JsonElement> clientSessionData) {
		this.clientSessionData = clientSessionData;
	}

	public String getServerInvocationID() {
		return serverInvocationID;
	}

	public void setServerInvocationID(String serverInvocationID) {
		this.serverInvocationID = serverInvocationID;
	}
}
