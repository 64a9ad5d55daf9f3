package com.valrotra.client.gui.tabletools;

import java.awt.Font;

import javax.swing.ImageIcon;

/**
 * Supplies the icon shown at the left side of a column's table header cell.
 */
public interface ITableHeader {
	/**
	 * Returns null when the column has no icon.
	 */
	public ImageIcon getColumnIcon(int column, Font font);
	public ImageIcon getColumnIcon(int column, Font font, boolean darkTheme);
}
