/*
 * Replacement for the commercial JIDE class com.jidesoft.list.AbstractDualListModel, written from
 * its callers in this project: a list model whose items a dual list can move to a "selected"
 * side. This project shows no dual list for it, so no item is ever on the selected side.
 */
package com.jidesoft.list;

import javax.swing.AbstractListModel;

public abstract class AbstractDualListModel<E> extends AbstractListModel<E> {

	private static final long serialVersionUID = 1L;

	public boolean isSelectedIndex(int index) {
		return false;
	}
}
