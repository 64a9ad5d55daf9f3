/*
 * Abstract base for repository-call results. It collects an ordered server log of ServerLogEntry
 * objects and a list of named ProceedHint entries, plus an invocation id and a map of client
 * session JSON data. Log entries are usually appended, but addFirstFaultInformation and
 * addLogEntries put entries at the front. Reads filter the log by a minimum status, compared by
 * enum ordinal. Proceed hints are found by name in a linear scan, and the invalid-entity and
 * modified-entity helpers store their lists under the fixed hint names "ENTITY_INVALID" and
 * "ENTITY_MODIFIED". Subclasses supply the REST v2 value and type, and buildSerializationWrapper
 * hands the whole object to a ResultNode.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonElement;
import com.valrotra.client.webservice.IEntityManager;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.restful.v2.wrapper.ResultNode;
import com.valrotra.tools.translator.Translations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * base class for any result from a repository access
 * currently, there is at least a server log available,
 * mapping server messages to the client.
 */
public abstract class Result implements Serializable {
	
	public Result() {
	}
	
	/**
	 * Order matters here: getErrorLogString and the array getters report entries in list order, so
	 * prepended entries come out first.
	 */
	private List<ServerLogEntry> serverLogEntries = new ArrayList<ServerLogEntry>();
	
	/**
	 * Names are not checked for uniqueness when a hint is added through addProceedHint, so
	 * getProceedHint and addListProceedHint act on the first hint with a matching name.
	 */
	private List<ProceedHint> proceedHint = new ArrayList<ProceedHint>();
	
	private static final long serialVersionUID = -3016628538278532861L;
	
	private String serverInvocationID = null;
	
	/**
	 * The getter and setter hand this map out and take it in by reference, so a caller that
	 * changes the returned map changes this result's data.
	 */
	private Map<String,JsonElement> clientSessionData = new HashMap<>();
	
	@JsonIgnore
	public ProceedHint[] getProceedHint() {
		// toArray returns a new array, so changing its slots does not change the stored list.
		return proceedHint.toArray(new ProceedHint[0]);
	}
	
	@JsonIgnore
	public void setProceedHint(ProceedHint[] proceedHint) {
		// The array is copied into a new ArrayList because Arrays.asList is fixed-size, and later
		// add calls would throw UnsupportedOperationException; a null array throws
		// NullPointerException.
		this.proceedHint = new ArrayList<ProceedHint>(Arrays.asList(proceedHint));
	}

	public void addProceedHint(ProceedHint proceedHint) {
		this.proceedHint.add(proceedHint);
	}
	
	/**
	 * Appends the value to the list parameter of the first hint with this name, or else creates a
	 * hint holding a one-element list. For example, addInvalidEntity(a) then addInvalidEntity(b)
	 * gives one ENTITY_INVALID hint whose list is [a, b].
	 */
	public void addListProceedHint(String name,Object value) {
		for (ProceedHint hint : proceedHint) {
			if (hint.getName().equals(name)) {
				hint.getParameter().getListValue(Object.class).add(value);
				return;
			}
		}
		List l = new ArrayList<>();
		l.add(value);
		proceedHint.add(new ProceedHint(name,l));
		
	}

	@JsonIgnore
	public ServerLogEntry[] getServerLogEntries() {
		return serverLogEntries.toArray(new ServerLogEntry[0]);
	}
	
	/**
	 * Keeps the entries whose status ordinal is at least that of level, so the declaration order
	 * of the Status constants sets the severity ranking. Filtering at ERROR also returns entries
	 * of any constant declared after ERROR. The result array is empty when nothing matches.
	 */
	public ServerLogEntry[] getServerLogEntries(ServerLogEntry.Status level) {
		List<ServerLogEntry> matchingEntries = new ArrayList<ServerLogEntry>();
		for (ServerLogEntry o : this.serverLogEntries) {
			
			if (o.getType().ordinal() >= level.ordinal()) {
				matchingEntries.add(o);
			}
		}
		
		return matchingEntries.toArray(new ServerLogEntry[0]);
	}
	
	public boolean hasServerLogEntries(ServerLogEntry.Status level) {
		return getServerLogEntries(level).length>0;
	}

	public void setServerLogEntries(ServerLogEntry[] serverLogEntries) {
		// The array is copied for the same reason as in setProceedHint: later add calls on this
		// list must not fail.
		this.serverLogEntries = new ArrayList<ServerLogEntry>(Arrays.asList(serverLogEntries));
	}

	public void addServerLogEntry(ServerLogEntry entry) {
		serverLogEntries.add(entry);
	}
	
	private void addFaultInfo(ServerLogEntry info) {
		this.serverLogEntries.add(info);
	}
	
	public void addFaultInformation(String message, String system) {
		addFaultInfo(new ServerLogEntry(message, system, ServerLogEntry.Status.ERROR));
	}
	
	public void addFirstFaultInformation(String message, String system) {
		// Inserting at index 0 puts this error ahead of every existing entry in all array getters
		// and in getErrorLogString.
		this.serverLogEntries.add(0, new ServerLogEntry(message, system, ServerLogEntry.Status.ERROR));
	}

	/**
	 * Uses the class name when the message is null or empty. For example, a NullPointerException
	 * without a message is logged as "java.lang.NullPointerException". A null throwable throws
	 * NullPointerException.
	 */
	public void addExceptionLog(Throwable e, String system) {
		String message = null;
		if(e.getMessage() != null && !e.getMessage().isEmpty()) {
			message = e.getMessage();
		} else {
			message = e.getClass().getName();
		}
		addExceptionLog(message, e, system);
	}
	
	public void addExceptionLog(String message, Throwable e, String system) {
		final ServerLogEntry error = new ServerLogEntry(e, system, message, ServerLogEntry.Status.ERROR);
		addFaultInfo(error);
	}

	/**
	 * Puts the given entries ahead of the existing ones, keeping their order. For example,
	 * existing [x] plus given [a, b] gives [a, b, x]. A null array leaves the log unchanged, and
	 * the field is replaced by a new list.
	 */
	public void addLogEntries(ServerLogEntry[] informations) {
		if(informations == null) {
			return;
		}
		final List<ServerLogEntry> entries = new ArrayList<ServerLogEntry>(Arrays.asList(informations));
		entries.addAll(serverLogEntries);
		this.serverLogEntries = entries;
	}
	
	/**
	 * Each matching message passes through Translations.get and is followed by a newline, so two
	 * entries give "m1\nm2\n". The result is an empty string when no entry reaches the level.
	 */
	public String getErrorLogString(ServerLogEntry.Status level) {
		final ServerLogEntry[] entries = getServerLogEntries(level);
		StringBuilder messages = new StringBuilder();
		for (ServerLogEntry entry : entries) {
			String localizedMessage = Translations.get(entry.getMessage());
			messages.append(localizedMessage).append("\n");
		}
		
		return messages.toString();
	}
	
	@JsonIgnore
	public String getServerInvocationID() {
		return serverInvocationID;
	}
	
	@JsonIgnore
	public void setServerInvocationID(String serverInvocationID) {
		this.serverInvocationID = serverInvocationID;
	}
	
	@JsonIgnore
	public Entity[] getAdditionalEntities() {
		// No additional entities by default; subclasses can override this and
		// registerAdditionalEntities, which does nothing here.
		return new Entity[0];
	}
	
	public void registerAdditionalEntities(IEntityManager manager) {
		return;
	}
	
	public void addMessage(String message, Date timestamp, String creator) {
		final ServerLogEntry messageEntry = new ServerLogEntry(message, creator, ServerLogEntry.Status.MESSAGE);
		// The caller's timestamp is set on the entry after construction; the entry has status
		// MESSAGE rather than ERROR.
		messageEntry.setTimestamp(timestamp);
		addFaultInfo(messageEntry);
	}

	/**
	 * Returns the first hint whose name equals the argument, or null when there is none.
	 */
	public ProceedHint getProceedHint(String name) {
		for (ProceedHint p : proceedHint) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
	
	@JsonIgnore
	public ClientIDAttribute[] getInvalidEntities() {
		ProceedHint invalidEntities = getProceedHint("ENTITY_INVALID");
		if (invalidEntities == null) {
			return new ClientIDAttribute[0];
		}
		
		List<ClientIDAttribute> listValue = invalidEntities.getParameter().getListValue(ClientIDAttribute.class);
		// The hint's list is copied before conversion, so the returned array is separate from the
		// stored list.
		List<ClientIDAttribute> result = new ArrayList<>(listValue);
		return result.toArray(new ClientIDAttribute[0]);
	}
	
	public void addInvalidEntity(ClientIDAttribute id) {
		addListProceedHint("ENTITY_INVALID",id);
	}

	public void addModifiedEntity(Entity modified) {
		addListProceedHint("ENTITY_MODIFIED",modified);
	}

	@JsonIgnore
	public Entity[] getModifiedEntities() {
		ProceedHint modifiedEntities = getProceedHint("ENTITY_MODIFIED");
		if (modifiedEntities == null) {
			return new Entity[0];
		}
		// Reads the list that addModifiedEntity fills through addListProceedHint; without any such
		// call this method returns an empty array.
		List<Entity> entities = modifiedEntities.getParameter().getListValue(Entity.class);
		List<Entity> result = new ArrayList<>(entities);
		return result.toArray(new Entity[0]);
	}
	
	/**
	 * in REST API v2, each result needs to return a value to be put with the JSON serialization.
	 * @return the JSON value which is to be serialized
	 */
	@JsonIgnore
	public abstract Object getJsonValue();
	
	/**
	 * return the Java type of the value this result represents in REST API v2.
	 * @return the Java class
	 */
	@JsonIgnore
	public abstract Class getV2Type();

	@JsonIgnore
	public Map<String, JsonElement> getClientSessionData() {
		return clientSessionData;
	}

	@JsonIgnore
	public void setClientSessionData(Map<String, JsonElement> clientSessionData) {
		// The map is stored as given; if null is stored, getClientSessionData returns null.
		this.clientSessionData = clientSessionData;
	}

	/**
	 * builds a wrapper object capable of streaming the result as JSON.
	 * @return the wrapper holding this result
	 */
	public ResultNode buildSerializationWrapper() {
		final ResultNode resultWrapper = new ResultNode();
		// marshal receives this fully built result, so every log entry and hint added before this
		// call can be included in the wrapper.
		resultWrapper.marshal(this);
		
		return resultWrapper;
	}
}
