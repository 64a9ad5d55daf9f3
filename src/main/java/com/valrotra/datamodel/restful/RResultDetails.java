/*
 * Holds the metadata that travels with a result payload: server log entries, proceed hints, client
 * session data and a server invocation ID, along with a "_t" tag that defaults to "ResultDetails".
 * Every data field starts as null. These accessors return and store exactly what they are given;
 * RResult's getters are the ones that create empty collections on demand.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class RResultDetails
{
	String _t = "ResultDetails";
	private List<RServerLogEntry> serverLogEntries = null;
	private List<RProceedHint> proceedHint = null;
	private Map<String, JsonElement> clientSessionData = null;
	private String serverInvocationID = null;

	public String get_t()
	{
		return _t;
	}

	public void set_t(String _t)
	{
		this._t = _t;
	}

	public List<RServerLogEntry> getServerLogEntries()
	{
		return serverLogEntries;
	}

	public void setServerLogEntries(List<RServerLogEntry> serverLogEntries)
	{
		this.serverLogEntries = serverLogEntries;
	}

	public List<RProceedHint> getProceedHint()
	{
		return proceedHint;
	}

	public void setProceedHint(List<RProceedHint> proceedHint)
	{
		this.proceedHint = proceedHint;
	}

	public Map<String, JsonElement> getClientSessionData()
	{
		return clientSessionData;
	}

	public void setClientSessionData(Map<String, JsonElement> clientSessionData)
	{
		this.clientSessionData = clientSessionData;
	}

	public String getServerInvocationID()
	{
		return serverInvocationID;
	}

	public void setServerInvocationID(String serverInvocationID)
	{
		this.serverInvocationID = serverInvocationID;
	}
}
