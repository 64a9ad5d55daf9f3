/*
 * Replacement for the commercial JIDE interface com.jidesoft.plaf.TableHeaderUIDelegate, written
 * from its callers in this project: paints a table header for a BasicSortableTableHeaderUI.
 */
package com.jidesoft.plaf;

import java.awt.Graphics;

import javax.swing.JComponent;

public interface TableHeaderUIDelegate {

	void paint(Graphics g, JComponent c);
}
