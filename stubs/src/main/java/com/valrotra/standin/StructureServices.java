/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Structures: the sub-issues of an issue (a structure of any depth), MoveItem.move that hangs an
 * item under another parent, and StoreStructure.store / load that keep the structure shown under
 * browser nodes as a stored structure object of CORE and give it back.
 */
public class StructureServices implements ServiceHandler
{
	static final String SUB_ISSUES = "SubIssues"; //$NON-NLS-1$

	private static final EntityType STORED_STRUCTURE = EntityType.getInstance(BaseTypes.CORE, "StoredStructure"); //$NON-NLS-1$

	/** One node of a stored structure: the object, the role and relation object it hangs by, its children. */
	private static final class Node
	{
		final ClientIDAttribute object;
		final ClientIDAttribute relationObject;
		final String role;
		final String relationName;
		final List<Node> children = new ArrayList<>();

		Node(Relation relation)
		{
			object = relation.getRightNode().getID();
			relationObject = relation.getRelation() == null ? null : relation.getRelation().getID();
			role = relation.getRoleName();
			relationName = relation.getRelationName();
			for (Relation child : relation.getChildren())
			{
				children.add(new Node(child));
			}
		}
	}

	/** The nodes of each stored structure by the ID of its object. */
	private final Map<String, List<Node>> structures = new HashMap<>();

	@Override
	public void defineModel(StandinModel model)
	{
		model.role(BaseTypes.BASE, SUB_ISSUES, "Issue", "Issue", "IssueRelation", "ParentIssue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		StandinModel.Type structure = model.type(BaseTypes.CORE, STORED_STRUCTURE.getType(), "Root"); //$NON-NLS-1$
		structure.attr("Name").key(); //$NON-NLS-1$
		structure.attr("BrowserName").readOnly(); //$NON-NLS-1$
		structure.attr("BrowserType").readOnly(); //$NON-NLS-1$
		structure.attr("Creator").readOnly(); //$NON-NLS-1$
		structure.displayAttribute("Name"); //$NON-NLS-1$
	}

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("MoveItem.move", this::move); //$NON-NLS-1$
		registry.add("StoreStructure.store", this::store); //$NON-NLS-1$
		registry.add("StoreStructure.load", this::load); //$NON-NLS-1$
	}

	/**
	 * Object service on the item or on the relation object it hangs by, parameters: ID of the new
	 * parent, role. The item leaves its parent(s) in the role and is related to the new parent in
	 * the same role, if the model allows it.
	 */
	private Result move(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject parent = store.get(ObjectServices.idOf(request.get(0)));
		String role = request.getString(1);
		Store.StoredObject target = store.get(request.getId());
		Store.StoredRelation old = store.getRelation(target);
		Store.StoredObject item = old == null ? target : old.getRight();
		if (role == null)
		{
			throw new AdapterException(store.getDisplay(item) + " hangs under no parent", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		StandinModel.Role modelRole = RelationServices.allowedRole(request, parent, role, item);
		Map<String, Object> values = new LinkedHashMap<>();
		if (old != null)
		{
			values.putAll(old.relationObject.getValues());
			store.unrelate(old);
		}
		else
		{
			for (Store.StoredRelation r : store.getRelations(item, modelRole.getInverse(), null))
			{
				store.unrelate(r);
			}
		}
		Store.StoredRelation moved = store.relate(parent, item, role, modelRole.getRelationClass(), values);
		return new RelationListResult(new Relation[] {store.toRelation(moved, parent)});
	}

	/**
	 * Type service, parameters: browser name, browser type, the structures (relation trees) to
	 * keep, dialog with the name. Stores them under the name and answers the stored structure object.
	 */
	private Result store(ServiceRequest request)
	{
		Map<String, Object> values = new LinkedHashMap<>(request.getValues(request.getDialog(), STORED_STRUCTURE, false));
		values.put("BrowserName", request.getString(0)); //$NON-NLS-1$
		values.put("BrowserType", request.get(1, EntityType.class)); //$NON-NLS-1$
		values.put("Creator", request.getUser()); //$NON-NLS-1$
		List<Node> nodes = new ArrayList<>();
		for (Object relation : request.getList(2))
		{
			nodes.add(new Node((Relation) relation));
		}
		Store store = request.getStore();
		Store.StoredObject structure = store.create(STORED_STRUCTURE, values);
		synchronized (structures)
		{
			structures.put(structure.getId().getShortRepresentation(), nodes);
		}
		return new EntityResult(store.toEntity(structure));
	}

	/**
	 * Type service, parameter: name of a stored structure. Its structures as relation trees of the
	 * objects as they are now; objects deleted since drop out with what hangs under them.
	 */
	private Result load(ServiceRequest request)
	{
		String name = request.getString(0);
		Store store = request.getStore();
		List<Store.StoredObject> found = store.query(STORED_STRUCTURE, o -> name != null && name.equals(o.get("Name"))); //$NON-NLS-1$
		if (found.isEmpty())
		{
			throw new AdapterException("No stored structure " + name, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		List<Node> nodes;
		synchronized (structures)
		{
			nodes = structures.getOrDefault(found.get(0).getId().getShortRepresentation(), List.of());
		}
		return new RelationListResult(relations(store, nodes).toArray(new Relation[0]));
	}

	private static List<Relation> relations(Store store, List<Node> nodes)
	{
		List<Relation> result = new ArrayList<>();
		for (Node node : nodes)
		{
			Store.StoredObject o = store.find(node.object);
			if (o == null)
			{
				continue;
			}
			Store.StoredObject relationObject = node.relationObject == null ? null : store.find(node.relationObject);
			Relation relation = new Relation(relationObject == null ? null : store.toEntity(relationObject), store.toEntity(o), node.role);
			relation.setRelationName(node.relationName);
			for (Relation child : relations(store, node.children))
			{
				relation.addRelation(child);
			}
			result.add(relation);
		}
		return result;
	}
}
