/*
 * Holds an AdapterException as a plain object that Gson can write and read. marshal copies the
 * message, problem details, HTTP status and subtype-specific data. It also flattens the stack
 * trace and the cause chain into strings and turns suppressed exceptions into child nodes.
 * unmarshal rebuilds the exception from the node: it chooses the subclass from causeType, parses
 * the trace strings back into frames, and rebuilds the child nodes in the same way.
 */
package com.valrotra.datamodel.restful.v2.wrapper;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.client.webservice.EntityInvalidException;
import com.valrotra.client.webservice.RestoreSessionException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class AdapterExceptionNode {

	String message;
	String causeMessage;
	String causeType;
	/**
	 * This holds the exception's type, not a status code; it is set through setTypeAndTitle.
	 */
	String status;
	String title;
	String instance;
	/**
	 * A value of 0 means no HTTP status was recorded, and unmarshal only restores the status when
	 * it is positive.
	 */
	int httpStatus;
	ClientIDAttribute identifier;
	AttributeKey attributeKey;
	List<String> stackTrace;
	String serverInvocationID;
	List<AdapterExceptionNode> suppressed = new ArrayList<>();
	Object problemProperties;

	public AdapterExceptionNode() {
	}

	public static AdapterExceptionNode marshal(AdapterException exception) {
		AdapterExceptionNode result = new AdapterExceptionNode();
		result.setMessage(exception.getMessage());
		result.setCauseMessage(exception.getCauseMessage());

		List<String> elements = new ArrayList<>();
		for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
			elements.add(stackTraceString(stackTraceElement));
		}
		// The loop walks the cause chain. For each cause it adds one "--- Caused by: " marker line
		// and then that cause's frames. It stops when a cause is missing or is the exception
		// itself.
		for (Throwable last = exception; last.getCause() != null && last.getCause() != last; last = last.getCause()) {
			elements.add("--- Caused by: " + last.getCause().toString());
			for (StackTraceElement stackTraceElement : last.getCause().getStackTrace()) {
				elements.add(stackTraceString(stackTraceElement));
			}
		}

		result.setTypeAndTitle(exception.getType(), exception.getTitle());
		result.setInstance(exception.getInstance());
		result.setStackTrace(elements);
		result.setProblemProperties(exception.getProblemProperties());

		// Only one subtype field is filled, either the attribute key or the client ID, depending
		// on the exception class.
		if (exception instanceof AttributeValidationException avEx) {
			result.setAttributeKey(avEx.getAttribute());
		} else if (exception instanceof EntityInvalidException eiEx) {
			result.setIdentifier(eiEx.getClientID());
		}
		result.setCauseType(exception.getCauseType());
		if (exception.getHttpStatus() != null) {
			result.setHttpStatus(exception.getHttpStatus().getStatusCode());
		}

		// Suppressed exceptions are stored recursively. Those that are not AdapterExceptions are
		// first wrapped into one, so each child node has the same shape.
		for (Throwable throwable : exception.getSuppressed()) {
			if (throwable instanceof AdapterException aEx) {
				result.getSuppressed().add(AdapterExceptionNode.marshal(aEx));
			} else {
				result.getSuppressed().add(AdapterExceptionNode.marshal(AdapterException.createSerializableExceptionWrapper(throwable.getMessage(), throwable)));
			}
		}

		result.setServerInvocationID(exception.getServerInvocationID());

		return result;
	}

	public String getServerInvocationID() {
		return serverInvocationID;
	}

	public void setServerInvocationID(String serverInvocationID) {
		this.serverInvocationID = serverInvocationID;
	}

	public List<AdapterExceptionNode> getSuppressed() {
		return suppressed;
	}

	public void setSuppressed(List<AdapterExceptionNode> suppressed) {
		this.suppressed = suppressed;
	}

	public static String stackTraceString(StackTraceElement stackTraceElement) {
		return stackTraceElement.getClassName() + " " + stackTraceElement.getMethodName() + "(" +
			   (stackTraceElement.getFileName() == null ? "" : stackTraceElement.getFileName()) + ":" +
			   stackTraceElement.getLineNumber() + ")";
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(List<String> stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getCauseMessage() {
		return causeMessage;
	}

	public void setCauseMessage(String causeMessage) {
		this.causeMessage = causeMessage;
	}

	public String getStatus() {
		return status;
	}

	public ClientIDAttribute getIdentifier() {
		return identifier;
	}

	public void setIdentifier(ClientIDAttribute identifier) {
		this.identifier = identifier;
	}

	public AttributeKey getAttributeKey() {
		return attributeKey;
	}

	public void setAttributeKey(AttributeKey attributeKey) {
		this.attributeKey = attributeKey;
	}

	public String getCauseType() {
		return causeType;
	}

	public void setCauseType(String causeType) {
		this.causeType = causeType;
	}

	public AdapterException unmarshal() {
		AdapterException ex;
		// The subclass is chosen by comparing causeType with fully qualified class names. Any
		// other value, including null, gives a plain AdapterException.
		if ("com.valrotra.client.webservice.AttributeValidationException".equals(causeType)) {
			ex = new AttributeValidationException(message);
			((AttributeValidationException)ex).setAttribute(attributeKey);
		} else if ("com.valrotra.client.webservice.EntityInvalidException".equals(causeType)) {
			ex = new EntityInvalidException(message);
			((EntityInvalidException)ex).setClientID(getIdentifier());
		} else if ("com.valrotra.client.webservice.RestoreSessionException".equals(causeType)) {
			ex = new RestoreSessionException(message);
		} else {
			ex = new AdapterException(message);
		}

		// Parses "class method(file:line)"; the "Caused by" markers and lines that do not match
		// are skipped.
		Pattern pattern = Pattern.compile("([^ ]*) ([^\\(]*)\\(([^:^\\)]*):?([^\\)]*)\\)");
		ex.setCauseMessage(causeMessage);
		List<StackTraceElement> elements = new ArrayList<>();
		for (String rStackTraceElement : stackTrace) {
			Matcher m = pattern.matcher(rStackTraceElement);
			// For "a.B run(B.java:12)" the groups are "a.B", "run", "B.java" and "12". Marker
			// lines are dropped, so frames from all causes end up in one flat trace.
			if (!rStackTraceElement.startsWith("--- Caused by: ") && m.matches()) {
				String fileName = m.group(3);
				// An empty file name becomes null again, which reverses the way stackTraceString
				// writes a null file name as "".
				if (fileName.trim().isEmpty()) {
					fileName = null;
				}

				StackTraceElement element = new StackTraceElement(m.group(1),
				                                                  m.group(2),
				                                                  fileName,
				                                                  m.group(4).isEmpty() ? -1 : Integer.parseInt(m.group(4)));
				elements.add(element);
			}
		}
		ex.setStackTrace(elements.toArray(new StackTraceElement[0]));

		// The stored status goes back into the type slot, mirroring the setTypeAndTitle call in
		// marshal.
		ex.setTypeAndTitle(getStatus(), getTitle());

		// After Gson reads the node, a JSON object in an Object-typed field arrives as a Map. Only
		// that case is copied back, one property for each key.
		if (this.getProblemProperties() instanceof Map problems) {
			for (Object o : problems.keySet()) {
				ex.setProblemProperty(o.toString(), problems.get(o));
			}
		}

		ex.setInstance(getInstance());

		if (getHttpStatus() > 0) {
			// Response.Status.fromStatusCode returns null for codes it does not know.
			ex.setHttpStatus(Response.Status.fromStatusCode(getHttpStatus()));
		}

		// suppressed can be null if the JSON sets it to null, so it is checked before the loop.
		if (this.suppressed != null) {
			for (AdapterExceptionNode adapterExceptionNode : this.suppressed) {
				ex.addSuppressed(adapterExceptionNode.unmarshal());
			}
		}

		ex.setServerInvocationID(this.getServerInvocationID());

		return ex;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public String getTitle() {
		return title;
	}

	public void setTypeAndTitle(String type, String title) {
		this.status = type;
		this.title = title;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public Object getProblemProperties() {
		return problemProperties;
	}

	public void setProblemProperties(Object problemProperties) {
		this.problemProperties = problemProperties;
	}
}
