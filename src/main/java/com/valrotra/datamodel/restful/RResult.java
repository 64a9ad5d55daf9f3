/*
 * Wire envelope for a Result. It holds a content-type tag "_t", a payload "result", and an
 * RResultDetails carrying log entries, proceed hints, client session data and a server invocation
 * ID. marshal fills the envelope from a Result, using a marshaller chosen by the Result's runtime
 * class. addRResultToResult goes the other way for the details, writing them into a Result the
 * caller has already built. The static maps, filled in the static block, look up marshallers by
 * result class or by content type. The list and map getters create empty collections inside
 * details on first use, so callers can add to them without null checks.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.JsonElement;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RResult {
	
	/**
	 * Stays "unknown" until marshal or setContentType replaces it.
	 */
	String _t = "unknown";
	Object result;
	RResultDetails details = new RResultDetails();
	public List<RServerLogEntry> getServerLogEntries() {
		if(details.getServerLogEntries() == null){
			details.setServerLogEntries(new ArrayList<RServerLogEntry>());
		}
		return details.getServerLogEntries();
	}
	public void setServerLogEntries(List<RServerLogEntry> serverLogEntries) {
		details.setServerLogEntries(serverLogEntries);
	}
	public List<RProceedHint> getProceedHint() {
		if(details.getProceedHint() == null){
			details.setProceedHint(new ArrayList<RProceedHint>());
		}
		return details.getProceedHint();
	}
	public void setProceedHint(List<RProceedHint> proceedHint) {
		details.setProceedHint(proceedHint);
	}
	public String getServerInvocationID() {
		return details.getServerInvocationID();
	}
	public void setServerInvocationID(String serverInvocationID) {
		details.setServerInvocationID(serverInvocationID);
	}
	
	/**
	 * Calling getProceedHint and getServerLogEntries here stores empty lists in details when none
	 * were set. Session data is merged with putAll, so keys already in result are overwritten. The
	 * invocation ID is copied even when it is null.
	 */
	public Result addRResultToResult(Result result){
		
		for (RProceedHint rProceedHint : getProceedHint()) {
			result.addProceedHint(rProceedHint.marshal());
		}
		for (RServerLogEntry rServerLogEntry  : getServerLogEntries()) {
			result.addServerLogEntry(rServerLogEntry.marshal());
		}
		if(details.getClientSessionData()!=null){
			result.getClientSessionData().putAll(details.getClientSessionData());
		}
		result.setServerInvocationID(details.getServerInvocationID());
		return result;
	}
	public Map<String, JsonElement> getClientSessionData() {
		if(details.getClientSessionData() == null){
			details.setClientSessionData(new HashMap<String, JsonElement>());
		}
		return details.getClientSessionData();
	}
	public void setClientSessionData(Map<String, JsonElement> clientSessionData) {
		details.setClientSessionData(clientSessionData);
	}

	public RResultDetails getDetails()
	{
		return details;
	}

	public void setDetails(RResultDetails details)
	{
		this.details = details;
	}

	public Object getResult() {
		return result;
	}
	public void setResult(Object result) {
		this.result = result;
	}
	public String getContentType() {
		return _t;
	}
	public void setContentType(String s){
		_t = s;
	}
	
	public RResult marshal(Result r){
		// The lookup uses the exact runtime class and does not search superclasses. The Result's
		// class must therefore be registered, or no marshaller is found.
		this._t = getMarshaller(r).getContentType();
		setServerInvocationID(r.getServerInvocationID());
		for (ServerLogEntry serverLogEntry : r.getServerLogEntries()) {
			// The trace array is passed through Arrays.asList, a fixed-size list view backed by
			// that array.
			getServerLogEntries().add(new RServerLogEntry(serverLogEntry.getTimestamp(), serverLogEntry.getMessage(), serverLogEntry.getSystem(), serverLogEntry.getType(), Arrays.asList(serverLogEntry.getTrace())));
		}
		for (ProceedHint proceedHint : r.getProceedHint()) {
			getProceedHint().add(new RProceedHint(proceedHint.getName(),proceedHint.getParameter()));
		}
		if(r.getClientSessionData()!=null){
			getClientSessionData().putAll(r.getClientSessionData());
		}
		details.setServerInvocationID(r.getServerInvocationID());
		// The payload is whatever the chosen marshaller returns; for a RelationListResult, for
		// example, it is a Relation[].
		setResult(getMarshaller(r).marshal(r));
		return this;
	}

	/**
	 * Both maps are keyed by values taken from each marshaller. Registering a second marshaller
	 * with the same result class or content type replaces the earlier entry.
	 */
	static final Map<Class,IResultMarshaller> resultMarshallerByClass = new HashMap<>();
	static final Map<String,IResultMarshaller> resultMarshallerByContentType = new HashMap<>();
	
	public static void addMarshaller(IResultMarshaller marshaller) {
		resultMarshallerByClass.put(marshaller.getResultClass(), marshaller);
		resultMarshallerByContentType.put(marshaller.getContentType(),marshaller);
		
	}
	
	public IResultMarshaller getMarshaller(Result r){
		return resultMarshallerByClass.get(r.getClass());
	}

	public static IResultMarshaller getSerializer(String contentType) {
		return resultMarshallerByContentType.get(contentType);
	}
	
	static {
		// These registrations run once, when the class is loaded. A Result type must be registered
		// here or through addMarshaller before marshal is called for it.
		addMarshaller(new RStringResult());
		addMarshaller(new RAttributeTypeListResult());
		addMarshaller(new RBooleanResult());
		addMarshaller(new RBooleanResult());
		addMarshaller(new RNullResult());
		addMarshaller(new RStringArrayResult());
		addMarshaller(new RDialogResult());
		addMarshaller(new RIDListResult());
		addMarshaller(new REntityListResult());
		addMarshaller(new REntityResult());
		addMarshaller(new RErrorResult());
		addMarshaller(new RFileListResult());
		addMarshaller(new RLoginResult());
		addMarshaller(new RMapResult());
		addMarshaller(new RObjectResult());
		addMarshaller(new RRelationListResult());
		addMarshaller(new RRelationResult());
		addMarshaller(new RAttributeResult());
		addMarshaller(new RStructureComparisonResult());
	}
}
