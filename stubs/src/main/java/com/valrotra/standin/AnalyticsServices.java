/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the sunburst of the visualisation shows: parts with their weight, made of parts (a number
 * of each), semi-finished parts and materials (a weight each), materials of substances (a share in
 * percent); EAService.getRelations|AllChildren gives the relations of these roles in which the
 * object is the left side, i.e. its children.
 */
public class AnalyticsServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;

	private final Set<String> roles = new HashSet<>();

	@Override
	public void defineModel(StandinModel model)
	{
		for (String name : new String[] {"Part", "SFPart", "Material", "Substance"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{
			StandinModel.Type type = model.type(BASE, name, "Root"); //$NON-NLS-1$
			type.attr("Name").required(); //$NON-NLS-1$
			type.displayAttribute("Name"); //$NON-NLS-1$
		}
		model.getType(EntityType.getInstance(BASE, "Part")).attr("CalculatedWeightInUnit", "double"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String[][] relations = {{"PartContainsPart", "Part", "Part", "Number"}, {"PartContainsSFPart", "Part", "SFPart", "WeightInUnit"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				{"PartContainsMaterial", "Part", "Material", "WeightInUnit"}, {"SFPartContainsMaterial", "SFPart", "Material", "Value"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				{"MaterialContainsSubstance", "Material", "Substance", "Value"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String[] relation : relations)
		{
			model.type(BASE, relation[0], "Root").attr(relation[3], "double"); //$NON-NLS-1$ //$NON-NLS-2$
			model.role(BASE, relation[0], relation[1], relation[2], relation[0], relation[0] + "Of"); //$NON-NLS-1$
			roles.add(relation[0]);
		}
	}

	@Override
	public void register(ServiceRegistry r)
	{
		r.add("EAService.getRelations|AllChildren", this::allChildren); //$NON-NLS-1$
	}

	private Result allChildren(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject parent = store.get(request.getId());
		List<Relation> children = new ArrayList<>();
		for (Store.StoredRelation r : store.getRelations(parent, null, null))
		{
			if (r.getLeft() == parent && r.getRight() != parent && roles.contains(r.getRole()))
			{
				children.add(store.toRelation(r, parent));
			}
		}
		return new RelationListResult(children.toArray(new Relation[0]));
	}
}
