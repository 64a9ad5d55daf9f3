/*
 * Builds the JSON shape of a Result, which is a "result" value plus a "details" node. marshal
 * copies the result's invocation ID, log entries, proceed hints and session data into the details,
 * then stores the result's JSON value. The list and map getters create empty collections on first
 * use, so marshal and other callers can add to them directly.
 */
package com.valrotra.datamodel.restful.v2.wrapper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonElement;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.restful.RServerLogEntry;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class ResultNode {

	Object result;
	ResultDetailsNode details = new ResultDetailsNode();

	public ResultNode() {
	}

	/**
	 * The list is created on first access, so a node that never gets log entries keeps the field
	 * null and Gson leaves it out.
	 */
	public List<RServerLogEntry> getServerLogEntries() {
		if(details.getServerLogEntries() == null){
			details.setServerLogEntries(new ArrayList<>());
		}
		return details.getServerLogEntries();
	}

	public void setServerLogEntries(List<RServerLogEntry> serverLogEntries) {
		details.setServerLogEntries(serverLogEntries);
	}

	public Map<String, Object> getProceedHint() {
		if(details.getProceedHint() == null){
			details.setProceedHint(new HashMap<>());
		}
		return details.getProceedHint();
	}

	public void setProceedHint(Map<String, Object> proceedHint) {
		details.setProceedHint(proceedHint);
	}

	public String getServerInvocationID() {
		return details.getServerInvocationID();
	}

	public void setServerInvocationID(String serverInvocationID) {
		details.setServerInvocationID(serverInvocationID);
	}

	public Map<String, JsonElement> getClientSessionData() {
		if(details.getClientSessionData() == null){
			details.setClientSessionData(new HashMap<>());
		}
		return details.getClientSessionData();
	}

	public void setClientSessionData(Map<String, JsonElement> clientSessionData) {
		details.setClientSessionData(clientSessionData);
	}

	public ResultDetailsNode getDetails() {
		return details;
	}

	public void setDetails(ResultDetailsNode details) {
		this.details = details;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * Entries are appended to the existing collections, so calling marshal twice on one node
	 * duplicates the log entries.
	 */
	public ResultNode marshal(Result r) {
		setServerInvocationID(r.getServerInvocationID());
		for (ServerLogEntry serverLogEntry : r.getServerLogEntries()) {
			// Each log entry is converted to the RServerLogEntry form, and its trace array is
			// turned into a list.
			getServerLogEntries().add(new RServerLogEntry(serverLogEntry.getTimestamp(),
			                                              serverLogEntry.getMessage(),
			                                              serverLogEntry.getSystem(),
			                                              serverLogEntry.getType(),
			                                              Arrays.asList(serverLogEntry.getTrace())));
		}
		for (ProceedHint proceedHint : r.getProceedHint()) {
			// Hints are keyed by name, so a later hint with the same name replaces an earlier one.
			// The map sits in a transient details field, so Gson leaves it out of the JSON.
			getProceedHint().put(proceedHint.getName(), proceedHint.getParameter().getValue());
		}
		// With no session data, the map is not created, and the field stays null.
		if (r.getClientSessionData() != null) {
			getClientSessionData().putAll(r.getClientSessionData());
		}
		details.setServerInvocationID(r.getServerInvocationID());
		setResult(r.getJsonValue());
		return this;
	}
}
