/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.TableHeaderCellDecorator, written
 * from its callers in this project: paints extra marks on header cells; the header UIs of the
 * replacement call the decorators added to an AutoFilterTableHeader after painting each cell.
 */
package com.jidesoft.grid;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.table.JTableHeader;

public interface TableHeaderCellDecorator {

	Insets getInsets(Graphics g, JTableHeader header, int column, Rectangle cellRect);

	void paint(Graphics g, JTableHeader header, int column, Rectangle cellRect, boolean mouseOver);
}
