/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The history the stand-in keeps of each change: every create and update of an object of BASE
 * adds a HistoryEntry (who, when, what changed) related to the object in the role History, the
 * way the client shows relations in its history view.
 */
public class HistoryServices implements ServiceHandler
{
	public static final String ROLE = "History"; //$NON-NLS-1$
	public static final String ENTRY = "HistoryEntry"; //$NON-NLS-1$

	@Override
	public void defineModel(StandinModel model)
	{
		StandinModel.Type entry = model.type(BaseTypes.BASE, ENTRY, "Root"); //$NON-NLS-1$
		entry.attr("Action").readOnly(); //$NON-NLS-1$
		entry.attr("Changes").length(-1).readOnly(); //$NON-NLS-1$
		entry.displayAttribute("Action"); //$NON-NLS-1$
		model.role(BaseTypes.BASE, ROLE, "Root", ENTRY, "HistoryRelation", "HistoryOf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void register(ServiceRegistry registry)
	{
	}

	/**
	 * Records a change of the object made by the request's user: created (no values before) or
	 * updated from the given values before. An update that changed nothing but the server's own
	 * values is not recorded.
	 */
	static void record(ServiceRequest request, Store.StoredObject o, Map<String, Object> before)
	{
		StandinModel model = request.getModel();
		if (model.getRole(o.getType().getSystem(), ROLE) == null || ENTRY.equals(o.getType().getType()))
		{
			return;
		}
		Map<String, Object> old = before == null ? Collections.emptyMap() : before;
		StringBuilder changes = new StringBuilder();
		for (String name : model.getAttributes(o.getType()).keySet())
		{
			if (!model.getAttribute(o.getType(), name).isEditable() || Objects.equals(Store.plain(old.get(name)), Store.plain(o.get(name)))
					|| (Values.isBlank(old.get(name)) && Values.isBlank(o.get(name))))
			{
				continue;
			}
			changes.append(changes.length() == 0 ? "" : "\n").append(name).append(": "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (before != null)
			{
				changes.append(text(request, old.get(name))).append(" -> "); //$NON-NLS-1$
			}
			changes.append(text(request, o.get(name)));
		}
		if (before != null && changes.length() == 0)
		{
			return;
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Action", before == null ? "Created" : "Updated"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		values.put("Changes", changes.toString()); //$NON-NLS-1$
		values.put("Creator", request.getUser()); //$NON-NLS-1$
		values.put("CreationDate", new Date()); //$NON-NLS-1$
		Store store = request.getStore();
		store.relate(o, store.create(EntityType.getInstance(o.getType().getSystem(), ENTRY), values), ROLE, "HistoryRelation", Collections.emptyMap()); //$NON-NLS-1$
	}

	private static String text(ServiceRequest request, Object value)
	{
		if (value instanceof ClientIDAttribute)
		{
			Store.StoredObject referenced = request.getStore().find((ClientIDAttribute) value);
			return referenced == null ? Values.text(value) : request.getStore().getDisplay(referenced);
		}
		return value == null ? "-" : Values.text(value); //$NON-NLS-1$
	}
}
