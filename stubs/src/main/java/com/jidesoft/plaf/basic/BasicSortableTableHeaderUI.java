/*
 * Replacement for the commercial JIDE class com.jidesoft.plaf.basic.BasicSortableTableHeaderUI,
 * written from its callers in this project: a table header UI that paints through a
 * TableHeaderUIDelegate made by the createDefaultDelegate hook (so subclasses can colour each
 * header cell); a click on a header cell sorts a SortableTable by that column (Swing's header
 * handling of the table's RowSorter).
 */
package com.jidesoft.plaf.basic;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;

import com.jidesoft.plaf.TableHeaderUIDelegate;

public class BasicSortableTableHeaderUI extends BasicTableHeaderUI {

	private TableHeaderUIDelegate delegate;

	public static ComponentUI createUI(JComponent c) {
		return new BasicSortableTableHeaderUI();
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		delegate = createDefaultDelegate();
	}

	@Override
	public void uninstallUI(JComponent c) {
		delegate = null;
		super.uninstallUI(c);
	}

	/**
	 * The hook that creates the delegate painting the header.
	 */
	protected TableHeaderUIDelegate createDefaultDelegate() {
		return new BasicSortableTableHeaderUIDelegate(header, rendererPane);
	}

	TableHeaderUIDelegate getDelegate() {
		return delegate;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		if (delegate != null) {
			delegate.paint(g, c);
		} else {
			super.paint(g, c);
		}
	}
}
