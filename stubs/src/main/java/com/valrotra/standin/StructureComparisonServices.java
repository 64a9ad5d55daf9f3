/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.datamodel.structurecomparison.ComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ExpansionInfo;
import com.valrotra.datamodel.structurecomparison.RelationInfo;
import com.valrotra.datamodel.structurecomparison.StructureComparisonData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * EAService.compareStructure|LEFT_RIGHT (parameters: left ID, right ID, StructureComparisonData):
 * walks both structures along the expansion infos (every relation of an object where a type has
 * none) down to maxDepth, pairs the children of both sides (same object, else same type and name)
 * and compares the values the comparison infos name (else all but the bookkeeping ones). The
 * answer is the data with the result tree: one relation per pair whose relation or node carries
 * the StructureComparisonInfo (IDENTICAL, CHANGED with the changed keys, ADDED, REMOVED) and the
 * two originals.
 */
public class StructureComparisonServices implements ServiceHandler
{
	/** Values every object has that tell nothing about its content. */
	private static final Set<String> BOOKKEEPING = Set.of("Creator", "CreationDate", "LastModified", "DisplayedName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private StandinModel model;

	@Override
	public void defineModel(StandinModel m)
	{
		model = m;
	}

	@Override
	public void register(ServiceRegistry r)
	{
		r.add("EAService.compareStructure", this::compare); //$NON-NLS-1$
	}

	private Result compare(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject left = store.get(request.get(0, ClientIDAttribute.class));
		Store.StoredObject right = store.get(request.get(1, ClientIDAttribute.class));
		StructureComparisonData data = request.get(2, StructureComparisonData.class);
		int maxDepth = data.getMaxDepth() == null ? -1 : data.getMaxDepth();

		StructureComparisonInfo info = new StructureComparisonInfo(
				Boolean.FALSE.equals(data.getCheckTopLevel()) ? StructureComparisonDetail.IDENTICAL : detail(left, right, null, null, data),
				new Relation(null, store.toEntity(left)), new Relation(null, store.toEntity(right)));
		if (info.getDetail() == StructureComparisonDetail.CHANGED)
		{
			addChangedKeys(info, left, right, null, null, data);
		}
		Relation root = new Relation(null, store.toEntity(right));
		StructureComparisonResult.setInfo(null, root.getRightNode(), info);
		List<Store.StoredObject> path = new ArrayList<>(List.of(left, right));
		addChildren(root, left, right, 1, maxDepth, path, data, store);

		data.setComparisonResult(root);
		data.setLeftSideNewer(compareDates(left.get("LastModified"), right.get("LastModified")) > 0); //$NON-NLS-1$ //$NON-NLS-2$
		return new StructureComparisonResult(data);
	}

	/**
	 * Pairs the children of both sides below the given result node and adds one result relation
	 * per pair, then goes on with their children.
	 */
	private void addChildren(Relation parent, Store.StoredObject left, Store.StoredObject right, int depth, int maxDepth,
			List<Store.StoredObject> path, StructureComparisonData data, Store store)
	{
		if (maxDepth >= 0 && depth > maxDepth)
		{
			return;
		}
		List<Store.StoredRelation> leftChildren = children(left, path, data, store);
		List<Store.StoredRelation> rightChildren = children(right, path, data, store);
		for (Store.StoredRelation l : leftChildren)
		{
			Store.StoredRelation r = partner(l, left, rightChildren, right, store);
			rightChildren.remove(r);
			addPair(parent, left, right, l, r, depth, maxDepth, path, data, store);
		}
		for (Store.StoredRelation r : rightChildren)
		{
			addPair(parent, left, right, null, r, depth, maxDepth, path, data, store);
		}
	}

	private void addPair(Relation parent, Store.StoredObject leftParent, Store.StoredObject rightParent, Store.StoredRelation l,
			Store.StoredRelation r, int depth, int maxDepth, List<Store.StoredObject> path, StructureComparisonData data, Store store)
	{
		Store.StoredObject leftChild = l == null ? null : other(l, leftParent);
		Store.StoredObject rightChild = r == null ? null : other(r, rightParent);
		StructureComparisonDetail detail = leftChild == null ? StructureComparisonDetail.ADDED
				: rightChild == null ? StructureComparisonDetail.REMOVED : detail(leftChild, rightChild, l, r, data);
		StructureComparisonInfo info = new StructureComparisonInfo(detail, l == null ? null : store.toRelation(l, leftParent),
				r == null ? null : store.toRelation(r, rightParent));
		if (detail == StructureComparisonDetail.CHANGED)
		{
			addChangedKeys(info, leftChild, rightChild, l, r, data);
		}
		Relation shown = r == null ? store.toRelation(l, leftParent) : store.toRelation(r, rightParent);
		StructureComparisonResult.setInfo(shown.getRelation(), shown.getRightNode(), info);
		parent.addRelation(shown);
		if (leftChild != null && rightChild != null)
		{
			path.add(leftChild);
			path.add(rightChild);
			addChildren(shown, leftChild, rightChild, depth + 1, maxDepth, path, data, store);
			path.remove(path.size() - 1);
			path.remove(path.size() - 1);
		}
	}

	/**
	 * The relations to follow from the object: those of the expansion info of its type (or of the
	 * nearest parent type that has one), else all; relations back to the path are left out.
	 */
	private List<Store.StoredRelation> children(Store.StoredObject o, List<Store.StoredObject> path, StructureComparisonData data, Store store)
	{
		ExpansionInfo expansion = null;
		Map<EntityType, ExpansionInfo> infos = data.getExpansionInfos();
		for (StandinModel.Type type : model.getParents(o.getType()))
		{
			if (expansion == null)
			{
				expansion = infos.get(type.getEntityType());
			}
		}
		List<Store.StoredRelation> relations = new ArrayList<>();
		if (expansion == null)
		{
			relations.addAll(store.getRelations(o, null, null));
		}
		else
		{
			for (RelationInfo relationInfo : expansion.getRelationInfos())
			{
				relations.addAll(store.getRelations(o, relationInfo.getRole(), relationInfo.getRelation()));
			}
		}
		relations.removeIf(r -> path.contains(other(r, o)));
		return relations;
	}

	/**
	 * The child on the other side that stands for the same thing: the same object, else one of
	 * the same type with the same name.
	 */
	private static Store.StoredRelation partner(Store.StoredRelation l, Store.StoredObject leftParent, List<Store.StoredRelation> candidates,
			Store.StoredObject rightParent, Store store)
	{
		Store.StoredObject leftChild = other(l, leftParent);
		for (Store.StoredRelation r : candidates)
		{
			if (other(r, rightParent) == leftChild)
			{
				return r;
			}
		}
		for (Store.StoredRelation r : candidates)
		{
			Store.StoredObject rightChild = other(r, rightParent);
			if (rightChild.getType().equals(leftChild.getType()) && store.getDisplay(rightChild).equals(store.getDisplay(leftChild)))
			{
				return r;
			}
		}
		return null;
	}

	private static Store.StoredObject other(Store.StoredRelation r, Store.StoredObject from)
	{
		return r.getLeft() == from ? r.getRight() : r.getLeft();
	}

	private static StructureComparisonDetail detail(Store.StoredObject left, Store.StoredObject right, Store.StoredRelation l, Store.StoredRelation r,
			StructureComparisonData data)
	{
		StructureComparisonInfo info = new StructureComparisonInfo(StructureComparisonDetail.CHANGED);
		addChangedKeys(info, left, right, l, r, data);
		return info.getChangedAttributes().isEmpty() && info.getChangedRelationAttributes().isEmpty() ? StructureComparisonDetail.IDENTICAL
				: StructureComparisonDetail.CHANGED;
	}

	/**
	 * Adds the keys whose values differ: those the comparison info of the left type names, else
	 * every value of both objects (and of their relation objects) but the bookkeeping ones.
	 */
	private static void addChangedKeys(StructureComparisonInfo info, Store.StoredObject left, Store.StoredObject right, Store.StoredRelation l,
			Store.StoredRelation r, StructureComparisonData data)
	{
		ComparisonInfo comparison = data.getComparisonInfos().get(left.getType());
		String system = left.getType().getSystem();
		for (String name : names(comparison == null ? null : comparison.getEntityKeys(), left, right))
		{
			if (!Objects.equals(Store.plain(left.get(name)), Store.plain(right.get(name))))
			{
				info.addChangedAttribute(AttributeKey.getInstance(name, system));
			}
		}
		Store.StoredObject leftRelation = l == null ? null : l.relationObject;
		Store.StoredObject rightRelation = r == null ? null : r.relationObject;
		if (leftRelation != null && rightRelation != null)
		{
			for (String name : names(comparison == null ? null : comparison.getRelationKeys(), leftRelation, rightRelation))
			{
				if (!Objects.equals(Store.plain(leftRelation.get(name)), Store.plain(rightRelation.get(name))))
				{
					info.addChangedRelationAttribute(AttributeKey.getInstance(name, system));
				}
			}
		}
	}

	private static Set<String> names(AttributeKey[] keys, Store.StoredObject left, Store.StoredObject right)
	{
		Set<String> names = new LinkedHashSet<>();
		if (keys != null && keys.length > 0)
		{
			for (AttributeKey key : keys)
			{
				names.add(key.getName());
			}
			return names;
		}
		names.addAll(left.getValues().keySet());
		names.addAll(right.getValues().keySet());
		names.removeAll(BOOKKEEPING);
		return names;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareDates(Object left, Object right)
	{
		if (left instanceof Comparable && right != null && left.getClass().equals(right.getClass()))
		{
			return ((Comparable) left).compareTo(right);
		}
		return 0;
	}
}
