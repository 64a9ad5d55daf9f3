/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Relations: getRelations|&lt;role&gt;, createRelation|&lt;role&gt;, getRelationRoles,
 * testRelations and Relater.expandTree.
 */
public class RelationServices implements ServiceHandler
{
	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("EAService.getRelations", this::getRelations); //$NON-NLS-1$
		registry.add("EAService.createRelation", this::createRelation); //$NON-NLS-1$
		registry.add("EAService.getRelationRoles", this::getRelationRoles); //$NON-NLS-1$
		registry.add("EAService.testRelations", this::testRelations); //$NON-NLS-1$
		registry.add("Relater.expandTree", this::expandTree); //$NON-NLS-1$
	}

	/**
	 * Object service, parameters: role, relation name, dialog [, attribute keys, levels]. The
	 * relations of the object in the role whose related object matches the dialog's values; with
	 * more than one level each related object carries its own relations in the same role.
	 */
	private Result getRelations(ServiceRequest request)
	{
		Store.StoredObject from = request.getStore().get(request.getId());
		String role = request.getString(0) != null ? request.getString(0) : request.getSuffix();
		String relationName = request.getString(1);
		Dialog dialog = request.getDialog();
		int levels = request.getInt(4, 1);
		return new RelationListResult(relations(request, from, role, relationName, dialog, levels, new ArrayList<>()).toArray(new Relation[0]));
	}

	private static List<Relation> relations(ServiceRequest request, Store.StoredObject from, String role, String relationName, Dialog dialog, int levels,
			List<Store.StoredObject> path)
	{
		Store store = request.getStore();
		List<Relation> result = new ArrayList<>();
		path.add(from);
		for (Store.StoredRelation r : store.getRelations(from, role, relationName))
		{
			Store.StoredObject other = r.getLeft() == from ? r.getRight() : r.getLeft();
			// a tree does not lead back to an object above
			if (path.contains(other) && other != from)
			{
				continue;
			}
			if (!Values.matches(other, ObjectServices.criteria(request, other.getType(), dialog)))
			{
				continue;
			}
			Relation relation = store.toRelation(r, from);
			if (levels > 1 && other != from)
			{
				for (Relation child : relations(request, other, role, relationName, new Dialog(), levels - 1, path))
				{
					relation.addRelation(child);
				}
			}
			result.add(relation);
		}
		path.remove(from);
		return result;
	}

	/**
	 * Object service, parameters: ID of the right object, role, relation name, dialog. Relates
	 * the object to the right one; the dialog's values go to the relation object. Only a role of
	 * the model that leads away from the object's type to the right object's type is allowed.
	 */
	private Result createRelation(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject left = store.get(request.getId());
		Store.StoredObject right = store.get(ObjectServices.idOf(request.get(0)));
		String role = request.getString(1) != null ? request.getString(1) : request.getSuffix();
		String relationName = allowedRole(request, left, role, right).getRelationClass();
		Map<String, Object> values = new LinkedHashMap<>();
		if (relationName != null)
		{
			EntityType relationType = EntityType.getInstance(left.getType().getSystem(), relationName);
			values = ObjectServices.values(request, relationType, request.getDialog(), true);
		}
		Store.StoredRelation relation = store.relate(left, right, role, relationName, values);
		return new RelationListResult(new Relation[] {store.toRelation(relation, left)});
	}

	/**
	 * The role of the model that leads from the left object's type to the right object's type;
	 * any other relation is refused.
	 */
	static StandinModel.Role allowedRole(ServiceRequest request, Store.StoredObject left, String role, Store.StoredObject right)
	{
		for (StandinModel.Role modelRole : request.getModel().getRoles(left.getType()))
		{
			if (modelRole.getName().equals(role))
			{
				EntityType rightType = EntityType.getInstance(left.getType().getSystem(), modelRole.getRight());
				if (!request.getModel().isSubType(rightType, right.getType()))
				{
					throw new AdapterException("Role " + role + " does not lead to " + right.getType().getType(), Response.Status.BAD_REQUEST); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return modelRole;
			}
		}
		throw new AdapterException("Role " + role + " does not lead away from " + left.getType().getType(), Response.Status.BAD_REQUEST); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The names of the roles that lead away from objects of the type, as valid values.
	 */
	private Result getRelationRoles(ServiceRequest request)
	{
		List<ValidValueObject<String>> roles = new ArrayList<>();
		Set<String> names = new TreeSet<>();
		for (StandinModel.Role role : request.getModel().getRoles(request.getType()))
		{
			names.add(role.getName());
		}
		for (String name : names)
		{
			roles.add(new ValidValueObject<>(name, name));
		}
		return new ObjectResult(roles);
	}

	/**
	 * Object service, parameters: roles, relation names, systems. Per role whether the object has
	 * related objects in it.
	 */
	private Result testRelations(ServiceRequest request)
	{
		Store.StoredObject from = request.getStore().get(request.getId());
		List<Object> roles = request.getList(0);
		List<Object> names = request.getList(1);
		Map<String, Serializable> counts = new LinkedHashMap<>();
		for (int i = 0; i < roles.size(); i++)
		{
			String role = String.valueOf(roles.get(i));
			String name = i < names.size() && names.get(i) != null ? String.valueOf(names.get(i)) : null;
			counts.put(role, Boolean.valueOf(!request.getStore().getRelations(from, role, name).isEmpty()));
		}
		return new MapResult<>(counts);
	}

	/**
	 * Object service, parameters: the command's parameters (role, relation), levels, dialog. The
	 * relations of the object in the role (every role when none is given), as a tree down to the
	 * given levels.
	 */
	private Result expandTree(ServiceRequest request)
	{
		Store.StoredObject from = request.getStore().get(request.getId());
		Map<?, ?> parameters = request.get(0, Map.class);
		String role = parameters == null || parameters.get("role") == null ? null : String.valueOf(parameters.get("role")); //$NON-NLS-1$ //$NON-NLS-2$
		String relation = parameters == null || parameters.get("relation") == null ? null : String.valueOf(parameters.get("relation")); //$NON-NLS-1$ //$NON-NLS-2$
		int levels = request.getInt(1, 20);
		return new RelationListResult(relations(request, from, role, relation, request.getDialog(), levels, new ArrayList<>()).toArray(new Relation[0]));
	}
}
