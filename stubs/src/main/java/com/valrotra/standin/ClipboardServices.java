/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The clipboards the server keeps for each user under a name (the client's default is
 * "private"), so they outlast a session: EAService.getClipboard, addToClipboard,
 * removeFromClipboard and storeClipboard. A clipboard holds objects; deleted ones drop out.
 */
public class ClipboardServices implements ServiceHandler
{
	/** Objects by clipboard name by user. */
	private final Map<String, Map<String, List<Store.StoredObject>>> clipboards = new HashMap<>();

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("EAService.getClipboard", this::getClipboard); //$NON-NLS-1$
		registry.add("EAService.addToClipboard", this::addToClipboard); //$NON-NLS-1$
		registry.add("EAService.removeFromClipboard", this::removeFromClipboard); //$NON-NLS-1$
		registry.add("EAService.storeClipboard", this::storeClipboard); //$NON-NLS-1$
	}

	/**
	 * The clipboard of the request's user with the name in parameter i (default "private"),
	 * without the objects deleted since.
	 */
	private synchronized List<Store.StoredObject> clipboard(ServiceRequest request, int i)
	{
		String name = request.getString(i) == null ? "private" : request.getString(i); //$NON-NLS-1$
		List<Store.StoredObject> clipboard = clipboards.computeIfAbsent(request.getUser(), u -> new HashMap<>()).computeIfAbsent(name, n -> new ArrayList<>());
		clipboard.removeIf(o -> request.getStore().find(o.getId()) != o);
		return clipboard;
	}

	/**
	 * Parameter: clipboard name. Its objects as relations without relation object.
	 */
	private synchronized Result getClipboard(ServiceRequest request)
	{
		List<Relation> result = new ArrayList<>();
		for (Store.StoredObject o : clipboard(request, 0))
		{
			result.add(new Relation(null, request.getStore().toEntity(o)));
		}
		return new RelationListResult(result.toArray(new Relation[0]));
	}

	/**
	 * Parameters: relation to the object, clipboard name. False when it is there already.
	 */
	private synchronized Result addToClipboard(ServiceRequest request)
	{
		Store.StoredObject o = request.getStore().get(request.get(0, Relation.class).getRightNode().getID());
		List<Store.StoredObject> clipboard = clipboard(request, 1);
		if (clipboard.contains(o))
		{
			return new BooleanResult(false);
		}
		return new BooleanResult(clipboard.add(o));
	}

	/**
	 * Parameters: ID of the object, clipboard name.
	 */
	private synchronized Result removeFromClipboard(ServiceRequest request)
	{
		Store.StoredObject o = request.getStore().find(request.get(0, ClientIDAttribute.class));
		return new BooleanResult(clipboard(request, 1).remove(o));
	}

	/**
	 * Parameters: relations to the objects, clipboard name. The clipboard then holds just these.
	 */
	private synchronized Result storeClipboard(ServiceRequest request)
	{
		List<Store.StoredObject> clipboard = clipboard(request, 1);
		clipboard.clear();
		for (Object relation : request.getList(0))
		{
			Store.StoredObject o = request.getStore().find(((Relation) relation).getRightNode().getID());
			if (o != null && !clipboard.contains(o))
			{
				clipboard.add(o);
			}
		}
		return new BooleanResult(true);
	}
}
