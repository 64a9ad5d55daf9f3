/*
 * Replacement for the commercial JIDE class com.jidesoft.tree.SortableTreeModel, written from its
 * callers in this project: a sorted view of another tree model (getActualModel). The children of
 * every node are shown in the order of their text (or their own order when they are Comparable);
 * the events of the actual model are passed on with the indices of the sorted view, but children
 * inserted there order their parent's children again, which is passed on as a changed structure of
 * the parent (a tree shows its root expanded after that). sort() orders all children again.
 */
package com.jidesoft.tree;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SortableTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 1L;

	private final TreeModel actualModel;
	private final Map<Object, List<Object>> sortedChildren = new IdentityHashMap<Object, List<Object>>();
	private final Comparator<Object> comparator = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance();

		@SuppressWarnings("unchecked")
		public int compare(Object a, Object b) {
			if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
				try {
					return ((Comparable<Object>) a).compareTo(b);
				} catch (RuntimeException e) {
					// compared by text below
				}
			}
			return collator.compare(String.valueOf(a), String.valueOf(b));
		}
	};

	public SortableTreeModel(TreeModel actualModel) {
		super(actualModel.getRoot() instanceof TreeNode ? (TreeNode) actualModel.getRoot() : new DefaultMutableTreeNode());
		this.actualModel = actualModel;
		actualModel.addTreeModelListener(new ActualModelListener());
	}

	public TreeModel getActualModel() {
		return actualModel;
	}

	/**
	 * Orders all children again.
	 */
	public void sort() {
		sortedChildren.clear();
		Object root = getRoot();
		if (root != null) {
			fireTreeStructureChanged(this, new Object[] {root}, null, null);
		}
	}

	private List<Object> children(Object parent) {
		List<Object> list = sortedChildren.get(parent);
		if (list == null) {
			int count = actualModel.getChildCount(parent);
			list = new ArrayList<Object>(count);
			for (int i = 0; i < count; i++) {
				list.add(actualModel.getChild(parent, i));
			}
			list.sort(comparator);
			sortedChildren.put(parent, list);
		}
		return list;
	}

	private int sortedIndex(List<Object> list, Object child) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == child) {
				return i;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------ the sorted view

	@Override
	public Object getRoot() {
		return actualModel == null ? super.getRoot() : actualModel.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		List<Object> list = children(parent);
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	@Override
	public int getChildCount(Object parent) {
		return children(parent).size();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return parent == null || child == null ? -1 : sortedIndex(children(parent), child);
	}

	@Override
	public boolean isLeaf(Object node) {
		return actualModel.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		actualModel.valueForPathChanged(path, newValue);
	}

	/**
	 * Changed children are reported with their indices in the sorted view.
	 */
	@Override
	public void nodesChanged(TreeNode node, int[] childIndices) {
		if (node == null) {
			return;
		}
		if (childIndices == null) {
			super.nodesChanged(node, null);
			return;
		}
		Object[] changed = new Object[childIndices.length];
		int[] indices = new int[childIndices.length];
		for (int i = 0; i < childIndices.length; i++) {
			changed[i] = actualModel.getChild(node, childIndices[i]);
			indices[i] = getIndexOfChild(node, changed[i]);
		}
		fireTreeNodesChanged(this, getPathToRoot(node), indices, changed);
	}

	/**
	 * Passes the actual model's events on in the terms of the sorted view.
	 */
	private class ActualModelListener implements TreeModelListener {

		public void treeNodesChanged(TreeModelEvent e) {
			Object parent = e.getTreePath().getLastPathComponent();
			Object[] changed = e.getChildren();
			if (changed == null) {
				fireTreeNodesChanged(SortableTreeModel.this, e.getPath(), null, null);
				return;
			}
			int[] indices = new int[changed.length];
			for (int i = 0; i < changed.length; i++) {
				indices[i] = getIndexOfChild(parent, changed[i]);
			}
			fireTreeNodesChanged(SortableTreeModel.this, e.getPath(), indices, changed);
		}

		public void treeNodesInserted(TreeModelEvent e) {
			sortedChildren.remove(e.getTreePath().getLastPathComponent());
			fireTreeStructureChanged(SortableTreeModel.this, e.getPath(), null, null);
		}

		public void treeNodesRemoved(TreeModelEvent e) {
			Object parent = e.getTreePath().getLastPathComponent();
			List<Object> old = sortedChildren.get(parent);
			if (old == null || e.getChildren() == null) {
				sortedChildren.remove(parent);
				fireTreeStructureChanged(SortableTreeModel.this, e.getPath(), null, null);
				return;
			}
			List<Object> removed = new ArrayList<Object>();
			for (Object child : e.getChildren()) {
				if (sortedIndex(old, child) < 0) {
					sortedChildren.remove(parent);
					fireTreeStructureChanged(SortableTreeModel.this, e.getPath(), null, null);
					return;
				}
				removed.add(child);
			}
			removed.sort((a, b) -> Integer.compare(sortedIndex(old, a), sortedIndex(old, b)));
			int[] indices = new int[removed.size()];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = sortedIndex(old, removed.get(i));
			}
			for (Object child : removed) {
				old.remove(sortedIndex(old, child));
			}
			fireTreeNodesRemoved(SortableTreeModel.this, e.getPath(), indices, removed.toArray());
		}

		public void treeStructureChanged(TreeModelEvent e) {
			sortedChildren.clear();
			Object[] path = e.getPath();
			fireTreeStructureChanged(SortableTreeModel.this, path != null ? path : new Object[] {getRoot()}, null, null);
		}
	}
}
