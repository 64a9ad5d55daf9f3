/*
 * Wire form of a ServerLogEntry, with the timestamp held as a string. The five-argument
 * constructor turns the Date into that string with AttributeSerializerHelper.fromCalendar. marshal
 * parses the string back with toCalendar and rebuilds the entry, adding the trace lines in order.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.restful.serializer.AttributeSerializerHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RServerLogEntry {
	
	String _t = "ServerLogEntry";
	private String timestamp;
	private ServerLogEntry.Status type;
	private String message;
	private String system;
	/**
	 * Defaults to an empty list, so marshal can iterate on an entry built with the no-argument
	 * constructor. The other constructor and setTrace replace it, and marshal needs the
	 * replacement to be non-null.
	 */
	private List<String> trace = new ArrayList<>();

	public RServerLogEntry(){
	}

	public RServerLogEntry(Date timestamp, String message,
			String system, ServerLogEntry.Status type,
			List<String> trace) {
		super();
		this.timestamp = AttributeSerializerHelper.fromCalendar(timestamp);
		this.message = message;
		this.system = system;
		this.type = type;
		this.trace = trace;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	public ServerLogEntry.Status getType() {
		return type;
	}
	public void setType(ServerLogEntry.Status type) {
		this.type = type;
	}
	public List<String> getTrace() {
		return trace;
	}
	public void setTrace(List<String> trace) {
		this.trace = trace;
	}
	public ServerLogEntry marshal() {
		ServerLogEntry entry = new ServerLogEntry(message, system, type);
		entry.setTimestamp(AttributeSerializerHelper.toCalendar(timestamp));
		// Trace lines are added one at a time, in list order.
		for (String s : trace) {
			entry.addTraceElement(s);
		}
		return entry;
	}
	
	
	

}
