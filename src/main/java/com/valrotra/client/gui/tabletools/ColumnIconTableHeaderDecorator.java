/*
 * Reserves room at the left of a column header cell and paints a column icon there, taking the
 * icon from the header when it implements ITableHeader. getInsets and paint both look it up
 * through getIcon, so a missing icon gets neither space nor painting.
 */
package com.valrotra.client.gui.tabletools;

import com.jidesoft.grid.TableHeaderCellDecorator;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.table.JTableHeader;

public class ColumnIconTableHeaderDecorator implements TableHeaderCellDecorator{
	public ColumnIconTableHeaderDecorator(boolean darkTheme) {
		this.darkTheme = darkTheme;
	}
	/**
	 * @see com.jidesoft.grid.TableHeaderCellDecorator#getInsets(java.awt.Graphics, javax.swing.table.JTableHeader, int, java.awt.Rectangle)
	 */
	@Override
	public Insets getInsets(Graphics g, JTableHeader tableHeader, int column, Rectangle r) {
		ImageIcon icon = getIcon(tableHeader, column);
		if (icon == null) {
			return null;
		}
		// The left inset is the icon width plus a 3 pixel gap, so a 16 pixel icon moves the header
		// text 19 pixels right.
		return new Insets(0, icon.getIconWidth() + 3, 0, 0);
	}

	/**
	 * @see com.jidesoft.grid.TableHeaderCellDecorator#paint(java.awt.Graphics, javax.swing.table.JTableHeader, int, java.awt.Rectangle, boolean)
	 */
	@Override
	public void paint(Graphics g, JTableHeader tableHeader, int column, Rectangle r, boolean mouseOver) {
		ImageIcon icon = getIcon(tableHeader, column);
		if (icon != null) {
			// The icon is drawn 2 pixels in from the cell's left and centred vertically: a 16
			// pixel icon in a 24 pixel cell gets y = 4.
			icon.paintIcon(null, g, (int)r.x + 2, (r.height - icon.getIconHeight()) / 2);
		}
	}

	private ImageIcon getIcon(JTableHeader tableHeader, int column) {
		if(tableHeader instanceof ITableHeader) {
			return ((ITableHeader)tableHeader).getColumnIcon(column, tableHeader.getFont(), darkTheme);
		} else {
			return null;
		}
	}

	private boolean darkTheme;
}
