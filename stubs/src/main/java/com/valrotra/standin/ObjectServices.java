/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Objects: query, create, multiCreate, copy, getInfo, update, onDropUpdate, delete, generateID.
 */
public class ObjectServices implements ServiceHandler
{
	private static final Logger log = LoggerFactory.getLogger(ObjectServices.class);

	/** Name of the hint that tells the client more objects matched than it got. */
	public static final String MORE_ITEMS_FOUND_HINT = "MORE_ITEMS_FOUND_HINT"; //$NON-NLS-1$

	private final Map<String, Long> counters = new LinkedHashMap<>();

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("EAService.query", this::query); //$NON-NLS-1$
		registry.add("EAService.create", this::create); //$NON-NLS-1$
		registry.add("EAService.multiCreate", this::multiCreate); //$NON-NLS-1$
		registry.add("EAService.copy", this::copy); //$NON-NLS-1$
		registry.add("EAService.getInfo", this::getInfo); //$NON-NLS-1$
		registry.add("EAService.update", this::update); //$NON-NLS-1$
		registry.add("EAService.onDropUpdate", this::onDropUpdate); //$NON-NLS-1$
		registry.add("EAService.delete", this::delete); //$NON-NLS-1$
		registry.add("EAService.generateID", this::generateID); //$NON-NLS-1$
	}

	/**
	 * Parameter: the query dialog. The objects of the type and its subtypes whose values match
	 * the dialog's values of the type's system (see {@link Values#matches}); an empty dialog finds
	 * all. Dialog.maxItems limits the answer, with the hint that more were found.
	 */
	private Result query(ServiceRequest request)
	{
		Dialog dialog = request.getDialog();
		Map<String, Object> criteria = criteria(request, request.getType(), dialog);
		List<Store.StoredObject> found = request.getStore().query(request.getType(), o -> Values.matches(o, criteria));
		int max = maxItems(dialog);
		EntityListResult result = new EntityListResult(toEntities(request.getStore(), max >= 0 && found.size() > max ? found.subList(0, max) : found));
		if (max >= 0 && found.size() > max)
		{
			result.addProceedHint(new ProceedHint(MORE_ITEMS_FOUND_HINT, Integer.valueOf(found.size())));
		}
		return result;
	}

	/**
	 * The criteria of a dialog: its values of the type's system for attributes of the type.
	 */
	static Map<String, Object> criteria(ServiceRequest request, EntityType type, Dialog dialog)
	{
		Map<String, Object> criteria = new LinkedHashMap<>();
		for (Map.Entry<String, Object> value : request.getValues(dialog, type, false).entrySet())
		{
			if (request.getModel().getAttribute(type, value.getKey()) != null)
			{
				criteria.put(value.getKey(), value.getValue());
			}
			else if (!Values.isBlank(value.getValue()))
			{
				log.info("Query of {} ignores {}: not an attribute of the type", type, value.getKey()); //$NON-NLS-1$
			}
		}
		return criteria;
	}

	static int maxItems(Dialog dialog)
	{
		Attribute max = dialog.getAttribute("Dialog.maxItems"); //$NON-NLS-1$
		try
		{
			return max == null || Values.isBlank(max.getValue()) ? -1 : Integer.parseInt(max.getStringValue().trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	static Entity[] toEntities(Store store, List<Store.StoredObject> objects)
	{
		List<Entity> entities = new ArrayList<>();
		for (Store.StoredObject o : objects)
		{
			entities.add(store.toEntity(o));
		}
		return entities.toArray(new Entity[0]);
	}

	/**
	 * The values an object is created or changed with: the dialog's values of the type's system
	 * (only the modified ones for a change), the model's defaults for values a new object lacks,
	 * and what the server sets itself (Creator, CreationDate, LastModified, where the type has
	 * them).
	 */
	static Map<String, Object> values(ServiceRequest request, EntityType type, Dialog dialog, boolean create)
	{
		Map<String, Object> values = request.getValues(dialog, type, !create);
		StandinModel model = request.getModel();
		for (String name : new ArrayList<>(values.keySet()))
		{
			StandinModel.Attr attr = model.getAttribute(type, name);
			if (attr == null)
			{
				log.info("{} ignores {}: not an attribute of the type", type, name); //$NON-NLS-1$
				values.remove(name);
			}
			else if (!attr.isEditable())
			{
				values.remove(name);
			}
		}
		if (create)
		{
			for (StandinModel.Attr attr : model.getAttributes(type).values())
			{
				if (attr.getDefaultValue() != null && Values.isBlank(values.get(attr.getName())))
				{
					values.put(attr.getName(), Values.resolveDefault(attr.getDefaultValue(), attr.getType(), request));
				}
			}
		}
		if (create && model.getAttribute(type, "Creator") != null) //$NON-NLS-1$
		{
			values.put("Creator", request.getUser()); //$NON-NLS-1$
		}
		if (create && model.getAttribute(type, "CreationDate") != null) //$NON-NLS-1$
		{
			values.put("CreationDate", new Date()); //$NON-NLS-1$
		}
		if (model.getAttribute(type, "LastModified") != null) //$NON-NLS-1$
		{
			values.put("LastModified", new Date()); //$NON-NLS-1$
		}
		return values;
	}

	private static EntityType creatableType(ServiceRequest request)
	{
		EntityType type = request.getType();
		if (!request.getModel().containsType(type))
		{
			throw new AdapterException("Unknown type " + type, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return type;
	}

	/**
	 * Parameter: the create dialog. A new object of the type with the dialog's values.
	 */
	private Result create(ServiceRequest request)
	{
		EntityType type = creatableType(request);
		Store.StoredObject o = request.getStore().create(type, values(request, type, request.getDialog(), true));
		HistoryServices.record(request, o, null);
		return new EntityResult(request.getStore().toEntity(o));
	}

	/**
	 * Parameters: the create dialog, the most objects to create. One object per value of the
	 * dialog's attribute that holds several values (each object gets one of them), else one
	 * object.
	 */
	private Result multiCreate(ServiceRequest request)
	{
		EntityType type = creatableType(request);
		int max = request.getInt(1, 1000);
		Map<String, Object> values = values(request, type, request.getDialog(), true);
		String multiple = null;
		for (Map.Entry<String, Object> value : values.entrySet())
		{
			if (ServiceRequest.toList(value.getValue()).size() > 1)
			{
				multiple = value.getKey();
			}
		}
		List<Store.StoredObject> created = new ArrayList<>();
		if (multiple == null)
		{
			created.add(request.getStore().create(type, values));
		}
		else
		{
			for (Object single : ServiceRequest.toList(values.get(multiple)))
			{
				if (created.size() >= max)
				{
					break;
				}
				Map<String, Object> one = new LinkedHashMap<>(values);
				one.put(multiple, single);
				created.add(request.getStore().create(type, one));
			}
		}
		for (Store.StoredObject o : created)
		{
			HistoryServices.record(request, o, null);
		}
		return new EntityListResult(toEntities(request.getStore(), created));
	}

	/**
	 * Object service, parameter: a dialog. A new object of the same type with the object's values,
	 * overwritten by the dialog's modified values; key values not given are marked as copy.
	 */
	private Result copy(ServiceRequest request)
	{
		Store.StoredObject source = request.getStore().get(request.getId());
		Map<String, Object> values = new LinkedHashMap<>(source.getValues());
		for (StandinModel.Attr attr : request.getModel().getAttributes(source.getType()).values())
		{
			if (attr.isKey() && values.get(attr.getName()) != null)
			{
				values.put(attr.getName(), values.get(attr.getName()) + " (copy)"); //$NON-NLS-1$
			}
		}
		values.putAll(values(request, source.getType(), request.getDialog(), false));
		values.putAll(values(request, source.getType(), new Dialog(), true));
		Store.StoredObject copy = request.getStore().create(source.getType(), values);
		HistoryServices.record(request, copy, null);
		return new EntityResult(request.getStore().toEntity(copy));
	}

	/**
	 * Object service: the object with all its values.
	 */
	private Result getInfo(ServiceRequest request)
	{
		return new EntityResult(request.getStore().toEntity(request.getStore().get(request.getId())));
	}

	/**
	 * Object service, parameter: the update dialog. Sets the dialog's modified values of the
	 * type's system.
	 */
	private Result update(ServiceRequest request)
	{
		Store.StoredObject o = request.getStore().get(request.getId());
		Map<String, Object> before = new LinkedHashMap<>(o.getValues());
		request.getStore().update(o, values(request, o.getType(), request.getDialog(), false));
		HistoryServices.record(request, o, before);
		return new EntityResult(request.getStore().toEntity(o));
	}

	/**
	 * Parameters: drop action, ID of the object dropped on, ID of the dropped object, the
	 * OnDropUpdate dialog. The action "update" sets the dialog's modified values on the dropped
	 * object, and its references to the type of the object dropped on to that object (an issue
	 * dropped on a user is assigned to the user); other actions are unknown.
	 */
	private Result onDropUpdate(ServiceRequest request)
	{
		String action = request.getString(0);
		Store.StoredObject target = request.getStore().get(idOf(request.get(1)));
		Store.StoredObject dropped = request.getStore().get(idOf(request.get(2)));
		if (!"update".equals(action)) //$NON-NLS-1$
		{
			throw new AdapterException("Unknown drop action " + action, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		Map<String, Object> values = values(request, dropped.getType(), request.getDialog(), false);
		for (StandinModel.Attr attr : request.getModel().getAttributes(dropped.getType()).values())
		{
			if (attr.getReference() != null
					&& request.getModel().isSubType(EntityType.getInstance(dropped.getType().getSystem(), attr.getReference()), target.getType()))
			{
				values.put(attr.getName(), target.getId());
			}
		}
		Map<String, Object> before = new LinkedHashMap<>(dropped.getValues());
		request.getStore().update(dropped, values);
		HistoryServices.record(request, dropped, before);
		return new EntityResult(request.getStore().toEntity(dropped));
	}

	/**
	 * Object service: removes the object with its relations, and the content of a file object.
	 */
	private Result delete(ServiceRequest request)
	{
		Store.StoredObject o = request.getStore().get(request.getId());
		request.getStore().delete(o);
		if (o.getFileSecret() != null)
		{
			request.getStore().removeFile(o.getFileSecret());
		}
		return new BooleanResult(true);
	}

	/**
	 * Parameters: user (or "global-id"), system, type. The next number of the counter of this
	 * user, system and type, starting at 1.
	 */
	private synchronized Result generateID(ServiceRequest request)
	{
		String counter = request.getString(0) + "*" + request.getString(1) + "*" + request.getString(2); //$NON-NLS-1$ //$NON-NLS-2$
		long next = counters.merge(counter, 1L, Long::sum);
		return new StringResult(Long.toString(next));
	}

	/**
	 * The ID of a parameter, whether sent as ID or as entity.
	 */
	static ClientIDAttribute idOf(Object value)
	{
		if (value instanceof Entity)
		{
			return ((Entity) value).getID();
		}
		return value instanceof ClientIDAttribute ? (ClientIDAttribute) value : null;
	}
}
