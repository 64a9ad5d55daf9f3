/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.google.gson.JsonElement;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One service call: the called type and service, the parameters after the leading type or ID, the
 * session, and the stand-in's model and store.
 */
public class ServiceRequest
{
	private final StandinServer server;
	private final Sessions.Session session;
	private final EntityType type;
	private final String service;
	private final Object first;
	private final List<Object> parameters;
	private final Map<String, JsonElement> clientSessionData;
	private final List<String> expandAttributes;
	private final Map<String, String> query;

	ServiceRequest(StandinServer server, Sessions.Session session, EntityType type, String service, Object first, List<Object> parameters,
			Map<String, JsonElement> clientSessionData, List<String> expandAttributes, Map<String, String> query)
	{
		this.server = server;
		this.session = session;
		this.type = type;
		this.service = service;
		this.first = first;
		this.parameters = parameters;
		this.clientSessionData = clientSessionData == null ? Collections.emptyMap() : clientSessionData;
		this.expandAttributes = expandAttributes == null ? Collections.emptyList() : expandAttributes;
		this.query = query == null ? Collections.emptyMap() : query;
	}

	/** The type named in the URL (system from the adapter). */
	public EntityType getType()
	{
		return type;
	}

	/** The full service name as sent, e.g. "EAService.getDialogValues|Query". */
	public String getService()
	{
		return service;
	}

	/** The part after "|" of the service name, or null. */
	public String getSuffix()
	{
		int bar = service.indexOf('|');
		return bar < 0 ? null : service.substring(bar + 1);
	}

	/** The ID an object service was called for, or null for a type service. */
	public ClientIDAttribute getId()
	{
		return first instanceof ClientIDAttribute ? (ClientIDAttribute) first : null;
	}

	/** Number of parameters after the leading type or ID. */
	public int size()
	{
		return parameters.size();
	}

	/** Parameter i after the leading type or ID, or null. */
	public Object get(int index)
	{
		return index < parameters.size() ? parameters.get(index) : null;
	}

	/** Parameter i if it is of the given class, else null. */
	public <T> T get(int index, Class<T> cls)
	{
		Object value = get(index);
		return cls.isInstance(value) ? cls.cast(value) : null;
	}

	/** The first parameter of the given class, or null. */
	public <T> T find(Class<T> cls)
	{
		for (Object value : parameters)
		{
			if (cls.isInstance(value))
			{
				return cls.cast(value);
			}
		}
		return null;
	}

	public String getString(int index)
	{
		Object value = get(index);
		if (value instanceof ValidValueObject)
		{
			value = ((ValidValueObject<?>) value).getValue();
		}
		return value == null ? null : String.valueOf(value);
	}

	public int getInt(int index, int defaultValue)
	{
		Object value = get(index);
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		try
		{
			return value == null ? defaultValue : Integer.parseInt(String.valueOf(value));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/** Parameter i as a list: an array or collection element by element, one value as itself. */
	public List<Object> getList(int index)
	{
		return toList(get(index));
	}

	public static List<Object> toList(Object value)
	{
		List<Object> result = new ArrayList<>();
		if (value == null)
		{
			return result;
		}
		if (value.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(value); i++)
			{
				result.add(Array.get(value, i));
			}
		}
		else if (value instanceof Collection)
		{
			result.addAll((Collection<?>) value);
		}
		else
		{
			result.add(value);
		}
		return result;
	}

	/** The first Dialog parameter, or an empty dialog. */
	public Dialog getDialog()
	{
		Dialog dialog = find(Dialog.class);
		return dialog == null ? new Dialog() : dialog;
	}

	/**
	 * The values of the dialog that belong to the type's system, by attribute name.
	 */
	public Map<String, Object> getValues(Dialog dialog, EntityType valueType, boolean onlyModified)
	{
		Map<String, Object> values = new LinkedHashMap<>();
		for (Attribute attribute : dialog.getAttributeList())
		{
			// a value the client set without a system (sent as system "null") belongs to the system of the type
			String system = attribute.getKey() == null || "null".equals(attribute.getSystem()) ? null : attribute.getSystem();
			if (attribute.getKey() == null || system != null && !valueType.getSystem().equals(system))
			{
				continue;
			}
			if (onlyModified && !attribute.isModified())
			{
				continue;
			}
			values.put(attribute.getName(), attribute.getValue());
		}
		return values;
	}

	public Sessions.Session getSession()
	{
		return session;
	}

	public String getUser()
	{
		return session == null ? null : session.getUserName();
	}

	/** The session data the client sent (e.g. ${user}, ${role}). */
	public Map<String, JsonElement> getClientSessionData()
	{
		return clientSessionData;
	}

	/** The attribute keys the client asked to fill ("SYS$Name"). */
	public List<String> getExpandAttributes()
	{
		return expandAttributes;
	}

	/** A query parameter of an upload or download URL. */
	public String getQueryParameter(String name)
	{
		return query.get(name);
	}

	public StandinServer getServer()
	{
		return server;
	}

	public Store getStore()
	{
		return server.getStore();
	}

	public StandinModel getModel()
	{
		return server.getModel();
	}
}
