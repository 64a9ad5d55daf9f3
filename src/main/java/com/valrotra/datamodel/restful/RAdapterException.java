/*
 * Carries an AdapterException across the JSON boundary as a plain bean. marshal copies message,
 * cause data, stack frames, type and title, instance, log entries, proceed hints and invocation ID
 * into the bean, plus the attribute key or client ID for the two validation subclasses. unmarshal
 * rebuilds an exception whose class is chosen from causeType. Both directions work on the same
 * fields, so a field copied in only one direction is lost on a round trip.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.client.webservice.EntityInvalidException;
import com.valrotra.client.webservice.RestoreSessionException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.ProceedHint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RAdapterException implements IRUnmarshallable
{
	/**
	 * Constant type tag; as a non-static, non-transient field it is written into the JSON by Gson.
	 */
	private final String _t = "AdapterException";
	String message;
	String causeMessage;
	String causeType;
	/**
	 * Holds the value passed as type to setTypeAndTitle, and unmarshal passes it back as the type.
	 */
	String status;
	ClientIDAttribute identifier;
	AttributeKey attributeKey;
	RStackTraceElement[] stackTrace;
	List<RProceedHint> proceedHint = new ArrayList<>();
	List<RServerLogEntry> serverLogEntries = new ArrayList<>();
	String serverInvocationID = null;
	String title;
	String instance;

	/**
	 * Stack frames are converted one by one so they survive serialization. Only the first matching
	 * instanceof branch applies; any other exception class leaves attribute key and identifier
	 * null.
	 */
	public static RAdapterException marshal(AdapterException e)
	{
		RAdapterException result = new RAdapterException();
		result.setMessage(e.getMessage());
		result.setCauseMessage(e.getCauseMessage());
		List<RStackTraceElement> elements = new ArrayList<>();
		for (StackTraceElement stackTraceElement : e.getStackTrace())
		{
			elements.add(RStackTraceElement.marshal(stackTraceElement));
		}
		result.setTypeAndTitle(e.getType(), e.getTitle());
		result.setInstance(e.getInstance());
		result.setStackTrace(elements.toArray(new RStackTraceElement[0]));
		if (e instanceof AttributeValidationException)
		{
			result.setAttributeKey(((AttributeValidationException) e).getAttribute());
		}
		else if (e instanceof EntityInvalidException)
		{
			result.setIdentifier((((EntityInvalidException) e).getClientID()));
		}

		result.setTypeAndTitle(e.getType(), e.getTitle());
		result.setCauseType(e.getCauseType());

		// Each server log entry's trace array is turned into a list for the bean.
		for (ServerLogEntry ere : e.getServerLogEntries())
		{
			result.getServerLogEntries().add(
					new RServerLogEntry(ere.getTimestamp(), ere.getMessage(), ere.getSystem(), ere.getType(), Arrays.asList(ere.getTrace())));
		}

		for (ProceedHint ere : e.getProceedHint())
		{
			result.getProceedHint().add(new RProceedHint(ere.getName(), ere.getParameter()));
		}

		result.setServerInvocationID(e.getServerInvocationID());

		return result;
	}

	@Override
	public AdapterException unmarshal()
	{
		AdapterException ex;

		// The class is chosen by comparing causeType with fully qualified class names:
		// "com.valrotra.client.webservice.RestoreSessionException" yields a
		// RestoreSessionException, and any other value, null included, yields a plain
		// AdapterException.
		if ("com.valrotra.client.webservice.AttributeValidationException".equals(causeType))
		{
			ex = new AttributeValidationException(message);
			((AttributeValidationException) ex).setAttribute(attributeKey);
		}
		else if ("com.valrotra.client.webservice.EntityInvalidException".equals(causeType))
		{
			ex = new EntityInvalidException(message);
			((EntityInvalidException) ex).setClientID(getIdentifier());
		}
		else if ("com.valrotra.client.webservice.RestoreSessionException".equals(causeType))
		{
			ex = new RestoreSessionException(message);
		}
		else
		{
			ex = new AdapterException(message);
		}
		ex.setCauseMessage(causeMessage);
		List<StackTraceElement> elements = new ArrayList<>();
		for (RStackTraceElement rStackTraceElement : stackTrace)
		{
			elements.add(rStackTraceElement.unmarshal());
		}
		// The transported frames replace the trace captured when ex was constructed here, so the
		// rebuilt exception shows the frames recorded at marshal time.
		ex.setStackTrace(elements.toArray(new StackTraceElement[0]));

		ex.setTypeAndTitle(getStatus(), getTitle());
		ex.setInstance(getInstance());
		for (RProceedHint phint : getProceedHint())
		{
			ex.addProceedHint(phint.marshal());
		}

		for (RServerLogEntry ere : getServerLogEntries())
		{
			// Log entries are added one per call, each wrapped in a single-element array.
			ex.addLogEntries(new ServerLogEntry[] { ere.marshal() });
		}

		ex.setServerInvocationID(getServerInvocationID());

		return ex;

	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public RStackTraceElement[] getStackTrace()
	{
		return stackTrace;
	}

	public void setStackTrace(RStackTraceElement[] stackTrace)
	{
		this.stackTrace = stackTrace;
	}

	public String getCauseMessage()
	{
		return causeMessage;
	}

	public void setCauseMessage(String causeMessage)
	{
		this.causeMessage = causeMessage;
	}

	public String getStatus()
	{
		return status;
	}

	public void setTypeAndTitle(String type, String title)
	{
		this.status = type;
		this.title = title;
	}

	public ClientIDAttribute getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(ClientIDAttribute identifier)
	{
		this.identifier = identifier;
	}

	public AttributeKey getAttributeKey()
	{
		return attributeKey;
	}

	public void setAttributeKey(AttributeKey attributeKey)
	{
		this.attributeKey = attributeKey;
	}

	public String getCauseType()
	{
		return causeType;
	}

	public void setCauseType(String causeType)
	{
		this.causeType = causeType;
	}

	/**
	 * Returns the live list; marshal appends to it through this getter.
	 */
	public List<RProceedHint> getProceedHint()
	{
		return proceedHint;
	}

	public void setProceedHint(List<RProceedHint> proceedHint)
	{
		this.proceedHint = proceedHint;
	}

	public List<RServerLogEntry> getServerLogEntries()
	{
		return serverLogEntries;
	}

	public void setServerLogEntries(List<RServerLogEntry> serverLogEntries)
	{
		this.serverLogEntries = serverLogEntries;
	}

	public String getServerInvocationID()
	{
		return serverInvocationID;
	}

	public void setServerInvocationID(String serverInvocationID)
	{
		this.serverInvocationID = serverInvocationID;
	}

	public String getTitle()
	{
		return title;
	}

	public String getInstance()
	{
		return instance;
	}

	public void setInstance(String instance)
	{
		this.instance = instance;
	}

}
