/*
 * Turns a failure into a result holding an AdapterException, wrapping any other Throwable. It
 * copies that exception's server log entries and proceed hints into the base class. Output goes
 * through buildSerializationWrapper, which builds an RFC 7807 node from the exception, and
 * setValue rebuilds the exception from a received node.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.restful.v2.wrapper.AdapterExceptionNode;
import com.valrotra.datamodel.restful.v2.wrapper.RFC7807ResultNode;

public class ErrorResult extends Result {

	private static final long serialVersionUID = 4093922609352294335L;

    @JsonProperty("result")
    private AdapterException adapterException;

    public ErrorResult(Throwable t) {
		if (t instanceof AdapterException) {
			adapterException = (AdapterException)t;
		} else {
			adapterException = AdapterException.createSerializableExceptionWrapper(t.getMessage(), t);
		}

		// Add server log entries if present
		for (ServerLogEntry o : adapterException.getServerLogEntries()) {
			addServerLogEntry(o);
		}
		
		// Add proceed hints if present
		for (ProceedHint proceedHint : getAdapterException().getProceedHint()) {
			addProceedHint(proceedHint);
		}

	}
	
	public ErrorResult() {
		
	}

	/**
	 * Used when reading a result back: it sets the exception without copying log entries or hints,
	 * unlike the Throwable constructor.
	 */
	public static ErrorResult buildUnmarshalErrorResult(AdapterException t) {
		ErrorResult result = new ErrorResult();
		result.adapterException = t;
		return result;
	}

	@Deprecated
	public ErrorResult(String message) {
		// legacy version using simple string as status info.
		adapterException = new AdapterException(message);
	}
	public String getType() {
		return adapterException.getType();
	}
	public String getTitle() {
		return adapterException.getTitle();
	}
	public String getStatusString() {
		return (adapterException.getType() == null ? "" : adapterException.getType()+":");
	}

	public AdapterException getAdapterException() {
		return adapterException;
	}
	public void setAdapterException(AdapterException adapterException) {
		this.adapterException = adapterException;
	}

	@Override
	public Object getJsonValue() {
		return AdapterExceptionNode.marshal(adapterException);
	}

	@Override
	public Class getV2Type() {
		return AdapterExceptionNode.class;
	}

	@Override
	public RFC7807ResultNode buildSerializationWrapper() {
		// Message, HTTP status, type, title, instance and extra problem properties come from the
		// exception; marshal(this) then hands this result to the node.
		RFC7807ResultNode resultWrapper = new RFC7807ResultNode(adapterException.getMessage(),
				adapterException.getHttpStatus(),
				adapterException.getType(),
				adapterException.getTitle(),
				adapterException.getInstance(),
				adapterException.getProblemProperties()
							);
		resultWrapper.marshal(this);

		return resultWrapper;
	}

	public void setValue(AdapterExceptionNode node) {
		if (node != null) {
			this.adapterException = node.unmarshal();
		} else {
			// A null node means the response had no "result" field, so a placeholder exception
			// with an explanatory message takes its place.
			this.adapterException = new AdapterException("Server did not return a { result:...} json error result. Please check server log for details.");
		}
	}

	public String getLastStatusMessage(){
		// With no log entries, the exception's own message is used. Otherwise the first ERROR
		// entry wins; if no entry is an ERROR, the last entry's message is returned. For example,
		// with three entries and none of type ERROR, the third one's message is returned.
		if(getServerLogEntries() == null || getServerLogEntries().length == 0){
			return adapterException.getMessage();
		}
		//we are looking for the first error
		for (ServerLogEntry serverLogEntry : getServerLogEntries()) {
			if(serverLogEntry.getType() == ServerLogEntry.Status.ERROR) {
				return serverLogEntry.getMessage();
			}
		}
		// As a backup we get last
		return getServerLogEntries()[getServerLogEntries().length - 1].getMessage();
	}
}
