/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.RootExpandableRow, written from its
 * callers in this project: the invisible root of a TreeTableModel's tree; the top-level rows have
 * it as their parent.
 */
package com.jidesoft.grid;

public class RootExpandableRow extends DefaultExpandableRow {

	private final TreeTableModel model;

	public RootExpandableRow() {
		this(null);
	}

	RootExpandableRow(TreeTableModel model) {
		this.model = model;
	}

	@Override
	public boolean isExpanded() {
		return true;
	}

	void treeChanged() {
		if (model != null) {
			model.treeChanged();
		}
	}
}
