/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.DefaultExpandableRow, written from
 * its callers in this project: a tree node of a TreeTableModel. The children are read through
 * getChildren()/hasChildren() (subclasses keep their own lists); changes of the children or of the
 * expanded state of a row that belongs to a model's tree make the model refresh its rows.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import com.jidesoft.converter.ConverterContext;

public class DefaultExpandableRow implements Expandable {

	protected List _children;

	private Expandable parent;
	private boolean expanded;
	private boolean expandable = true;

	public Object getValueAt(int columnIndex) {
		return null;
	}

	public void setValueAt(Object value, int columnIndex) {
	}

	public boolean isCellEditable(int columnIndex) {
		return false;
	}

	public Class<?> getCellClassAt(int columnIndex) {
		return null;
	}

	public ConverterContext getConverterContextAt(int columnIndex) {
		return null;
	}

	public EditorContext getEditorContextAt(int columnIndex) {
		return null;
	}

	public Expandable getParent() {
		return parent;
	}

	public void setParent(Expandable parent) {
		this.parent = parent;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
			structureChanged();
		}
	}

	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	public boolean hasChildren() {
		List children = getChildren();
		return children != null && !children.isEmpty();
	}

	public List getChildren() {
		return _children;
	}

	public int getChildrenCount() {
		List children = getChildren();
		return children == null ? 0 : children.size();
	}

	@SuppressWarnings("unchecked")
	public Object addChild(Row child) {
		if (_children == null) {
			_children = new ArrayList();
		}
		_children.add(child);
		if (child instanceof Expandable) {
			((Expandable) child).setParent(this);
		}
		structureChanged();
		return child;
	}

	public boolean removeChild(Object child) {
		boolean removed = _children != null && _children.remove(child);
		if (removed) {
			if (child instanceof Expandable && ((Expandable) child).getParent() == this) {
				((Expandable) child).setParent(null);
			}
			structureChanged();
		}
		return removed;
	}

	/**
	 * Tells the model whose tree holds this row that its rows changed.
	 */
	protected void structureChanged() {
		Expandable row = this;
		while (row != null && !(row instanceof RootExpandableRow)) {
			row = row.getParent();
		}
		if (row != null) {
			((RootExpandableRow) row).treeChanged();
		}
	}
}
