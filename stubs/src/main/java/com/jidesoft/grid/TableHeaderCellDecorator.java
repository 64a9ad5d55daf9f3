/*
 * Replacement for the commercial JIDE interface com.jidesoft.grid.TableHeaderCellDecorator, written
 * from its callers in this project: paints extra marks on header cells (the project implements
 * it; no header of the replacement takes decorators, as no caller adds one).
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
