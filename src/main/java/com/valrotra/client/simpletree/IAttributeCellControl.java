package com.valrotra.client.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * A control drawn into a table cell instead of the plain cell text; the column's attribute type
 * names the class with its "controlclass" parameter.
 */
public interface IAttributeCellControl {

	/**
	 * Configures the control from the first cell value of its column.
	 */
	public void configure(TableCellValue tableCellValue);

	/**
	 * Returns the component that paints the cell; it is shared by all cells of the column.
	 */
	public JComponent getComponent();

	/**
	 * Prepares the component for painting the given cell; isDragging is true while a drag is
	 * running.
	 */
	public void prepareRendering(JTable table, int rowIndex, int columnIndex, TableCellValue tableCellValue, boolean isDragging);

	/**
	 * Returns the wanted row height, or 0 when the control has no wish.
	 */
	public int getPreferredHeight();

	public String getToolTipText(JTable table, int row, int column, TableCellValue tableCellValue);

	/**
	 * The mouse methods return true when the control consumed the event, so the table does not
	 * handle it any further.
	 */
	public boolean mouseClicked(JTable table, int row, int column, TableCellValue tableCellValue);

	public boolean mousePressed(JTable table, int row, int column, TableCellValue tableCellValue);

	public boolean mouseReleased(JTable table, int row, int column, TableCellValue tableCellValue);

	/**
	 * Returns true when mouse events of the control must also reach the other table of the
	 * browser.
	 */
	public boolean requiresEventsPropagation();
}
