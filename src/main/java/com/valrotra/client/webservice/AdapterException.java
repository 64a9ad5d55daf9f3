/*
 * Runtime exception that carries problem details for a failed request: an HTTP status, a type and
 * title, server log entries, proceed hints, an instance string and extra properties. Each of the
 * other constructors delegates to the one taking the cause first, which records the cause's text
 * and class, reuses its stack trace, and attaches the cause's own cause in AdapterException or
 * wrapped form; the delegating constructors then set the HTTP status, defaulting to 500. A
 * CommandException cause with a result also contributes its server log entries. toString leads
 * with the recorded cause text when there is one.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.tools.translator.Translations;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterException extends RuntimeException
{
	private static final Logger log = LoggerFactory.getLogger(AdapterException.class);
    public static final String CLIENTID_PREFIX = "clientid://";


    private static final long serialVersionUID = -5072002788868528194L;

	private String causeMessage = null;
	
	private String causeType = null;

	private String status = null;
	private String title = null;

	private List<ProceedHint> proceedHint = new ArrayList<ProceedHint>();

	private List<ServerLogEntry> serverLogEntries = new ArrayList<ServerLogEntry>();

	private String serverInvocationID = null;

	private Response.Status httpStatus;

    private String instance;

    private Map<String, Object> problemProperties = new HashMap<>();

	AdapterException(String message, Throwable cause) {
	    this(cause, message);
	    // Status 500 with type and title cleared, which also drops any type and title just copied
	    // from a CommandException cause.
	    setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR, null, null);
	}

	/**
	 * Public factories for the package-private constructors that take a cause.
	 */
	public static AdapterException createSerializableExceptionWrapper(String message, Throwable cause) {
		return new AdapterException(message, cause);
	}

	public static AdapterException createSerializableExceptionWrapper(String message, Throwable cause, Response.Status status) {
	    return new AdapterException(message, cause, status);
	}

	AdapterException(String message, Throwable cause, Response.Status status) {
	    this(cause, message);
        // A null status throws NullPointerException here; the title becomes the status's reason
        // phrase, e.g. Bad Request for BAD_REQUEST.
        setHttpStatus(status, null, status.toString());
	}

    public AdapterException(String message) {
        this(null, message);
        setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR, null, null);
    }

    public AdapterException(String message, Response.Status status) {
        this(null, message);
        setHttpStatus(status, null, status.toString());
    }

    @Override
    public String toString()
	{
		if (this.causeMessage != null)
		{
		    String causeMessage = this.causeMessage;
		    // Only text after the first colon-space is compared, e.g. cause text
		    // java.io.IOException: disk full with message disk full matches and yields the cause
		    // text enclosed in just this class name; otherwise super.toString, which includes this
		    // message, is appended.
		    if(causeMessage.contains(": ")) {
		        causeMessage = this.causeMessage.substring(this.causeMessage.indexOf(": ") + 2);
		    }
		    if(causeMessage.equals(this.getMessage())) {
		        return this.causeMessage + " (enclosed in " + this.getClass().getName() + ")";
		    } else {
                return this.causeMessage + " (enclosed in " + super.toString() + ")";
		    }
		}
		else
		{
			return super.toString();
		}
	}
	
	public String getCauseMessage() {
		return this.causeMessage;
	}
	
	AdapterException(Throwable cause, String message) {
	    super(message);
        setServerInvocationID(LogUtil.getRequestIdentifier());
        if(cause==null)
        {
            // Fixes the cause as none, so any later initCause call throws IllegalStateException;
            // the cause type then names this class.
            initCause(null);
            this.setCauseType(this.getClass().getName());
        }

        if(cause instanceof AdapterException) {
            log.warn("Adapter exception should not be used to wrap a cause of type AdapterException, use the cause or wrap the cause Exception first!");
        }

        if(cause != null)
        {
            // The cause itself is never attached: only its text, class name and stack trace are
            // kept, and getCause returns the cause's own cause. For example, an IOException caused
            // by a SocketException gives getCause an AdapterException around the SocketException.
            this.causeMessage = cause.toString();
            this.causeType = cause.getClass().getName();
            if (cause.getCause() != null) {
                if (cause.getCause() instanceof AdapterException) {
                    this.initCause(cause.getCause());
                } else {
                    if (cause.getCause() instanceof IWrapableException) {
                        this.initCause(((IWrapableException) cause.getCause()).wrapException());
                    } else {
                        this.initCause(new AdapterException(cause.getCause().getMessage(), cause.getCause()));
                    }
                }
            }
        }


        if(cause != null)
        {
            // Reusing the cause's stack trace makes logs point at where the original failure
            // happened.
            setStackTrace(cause.getStackTrace());
        }
        if (cause instanceof CommandException)
    	{
            CommandException ce = (CommandException) cause;
    		if (ce.getResult() != null)
    		{
    			// Copied into an ArrayList so addLogEntries can still append.
    			setServerLogEntries(new ArrayList<ServerLogEntry>(Arrays.asList(ce.getResult().getServerLogEntries())));
    			setTypeAndTitle(ce.getResult().getType(), ce.getResult().getTitle());
    		}
    	}
	}
	
    public void setCauseMessage(String causeMessage) {
        this.causeMessage = causeMessage;
    }


    public String getCauseType() {
		return this.causeType;
	}

	public void setCauseType(String causeType) {
		this.causeType = causeType;
	}
	
	/**
	 * One translated message per log entry, each followed by a newline; no entries give an empty
	 * string.
	 */
	public String getDetailsString()
	{
		StringBuilder messages = new StringBuilder();
  		for (ServerLogEntry entry : getServerLogEntries())
  		{
			messages.append(Translations.get(entry.getMessage())).append("\n");
		}
  		return messages.toString();
	}

	public List<ProceedHint> getProceedHint()
	{
		return proceedHint;
	}

	public void setProceedHint(List<ProceedHint> proceedHint)
	{
		// Stores the given list itself, so addProceedHint appends to that list.
		this.proceedHint = proceedHint;
	}

    public void setProceedHint(ProceedHint[] proceedHint)
    {
        // Copies the array into a growable list so addProceedHint still works.
        this.proceedHint = new ArrayList<ProceedHint>(Arrays.asList(proceedHint));
    }

	/**
	 * Returns the status field, which holds the problem type, not the HTTP status.
	 */
	public String getType() {
		return this.status;
	}

	public void setTypeAndTitle(String type, String title) {
		this.status = type;
		this.title = title;
	}

    /**
     * Overwrites type and title as well, even with null; the one-argument overload changes only
     * the HTTP status.
     */
    public void setHttpStatus(Response.Status status, String type, String title) {
        this.httpStatus = status;
        this.status = type;
        this.title = title;
    }

	public void addLogEntries(ServerLogEntry[] serverLogEntries) {
		this.serverLogEntries.addAll(Arrays.asList(serverLogEntries));
	}

	public String getServerInvocationID() {
		return this.serverInvocationID;
	}

	public void setServerInvocationID(String serverInvocationID) {
		this.serverInvocationID = serverInvocationID;
	}

	public List<ServerLogEntry> getServerLogEntries() {
		return serverLogEntries;
	}

	public void setServerLogEntries(List<ServerLogEntry> serverLogEntries) {
		this.serverLogEntries = serverLogEntries;
	}

	public void addProceedHint(ProceedHint hint) {
		this.proceedHint.add(hint);
	}

	public Response.Status getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(Response.Status httpStatus) {
		this.httpStatus = httpStatus;
	}

	public String getTitle() {
        return this.title;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setProblemProperty(String name, Object value) {
        this.problemProperties.put(name, value);
    }

    public void setProblemProperties(Map<String, Object> problemProperties) {
        this.problemProperties = problemProperties;
    }

    public Map<String, Object> getProblemProperties() {
        // A null map set through setProblemProperties reads as empty; the result is always
        // read-only.
        if(problemProperties == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(problemProperties);
    }

    public void setInstanceClientId(ClientIDAttribute id) {
        setInstance(CLIENTID_PREFIX + id.getShortRepresentation());
    }
}
