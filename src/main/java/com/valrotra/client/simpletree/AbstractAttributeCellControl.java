package com.valrotra.client.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.apache.log4j.Logger;

/**
 * Base for cell controls: tracks which row and cell the mouse is over so tooltips and hover
 * drawing work per cell.
 */
public abstract class AbstractAttributeCellControl implements IAttributeCellControl {
	public static final String CELL_CONTROL_POINT_CLIENT_PROPERTY = "CellControlPoint";
	private static final Logger log = Logger.getLogger(AbstractAttributeCellControl.class);
	protected boolean hit;
	protected boolean rowHit;
	protected int column;
	protected int row;
	protected Point point;
	protected Rectangle cellRect;
	protected Point cellPoint = new Point();
	protected int preferredHeight = 0;

	protected Component getComponentAt(Point p)
	{
		return getComponent().getComponentAt(p);
	}

	/**
	 * Returns componentAt cellRectangle coordinates.
	 *
	 * @param cellRect - cell rectangle at table coordinates.
	 * @param cellPoint - cell point at cell coordinates.
	 * @return the component at the given cell point
	 */
	protected Component getComponentAt(Rectangle cellRect, Point cellPoint)
	{
		final JComponent component = getComponent();
		// Sizes the shared component to the cell so hit testing at cellPoint finds the right
		// child.
		component.setSize(cellRect.width, cellRect.height);
		component.setLocation(new Point(0, 0));
		return getComponentAt(cellPoint);
	}

	/**
	 *{@inheritDoc}
	 */
	public void configure(TableCellValue tableCellValue)
	{
		// Keeps the current height when the column sets no preferredHeight; a non-numeric value
		// throws NumberFormatException.
		preferredHeight = Integer.parseInt(tableCellValue.getColumnParameter("preferredHeight", Integer.toString(preferredHeight)));
	}

	/**
	 *{@inheritDoc}
	 */
	public int getPreferredHeight()
	{
		return preferredHeight;
	}

	/**
	 *{@inheritDoc}
	 */
	public void prepareRendering(final JTable table, final int rowIndex, final int columnIndex, final TableCellValue tableCellValue, final boolean isDragging)
	{
		// Reset on every render so a stale hit from a previous cell never leaks into this one.
		hit = false;
		rowHit = false;
		if(isDragging)
			return;
		// Mouse position on table
		final Point pointAtTable = (Point)table.getClientProperty(CELL_CONTROL_POINT_CLIENT_PROPERTY);
		// getMousePosition is null when the mouse is outside the table; the saved client property
		// covers that case once.
		point = table.getMousePosition();

		if(point == null && pointAtTable != null)
		{
			// Mouse position out of table, but something is saved
			table.putClientProperty(CELL_CONTROL_POINT_CLIENT_PROPERTY, null);
			point = pointAtTable;
		}

		if(point == null)
		{
			// Mouse position out of table, nothing is saved
			if(isRowSelected(table, rowIndex))
			{
				// Selected item is hit
				rowHit = true;
			}
			return;
		}
		// Current table coordinates are relative - they are depending on position of table's view, on resize, on columns order changes, ...
		// Column and row are very simple and very good - their values are same before and after any table change
		column = table.columnAtPoint(point);
		row = table.rowAtPoint(point);
		// Rows
		rowHit = row == rowIndex || isRowSelected(table, rowIndex);
		// Only the exact cell under the mouse gets hit; other cells in that row only get rowHit.
		if(column == -1 || row == -1 || column != columnIndex || row != rowIndex)
			return;

			// Row and column are found
			hit = true;
			// rect represent coordinates on table
			cellRect = table.getCellRect(row, column, false);
			// Converts table coordinates to cell-relative ones; e.g. point (130,45) in a cell at
			// (100,40) gives (30,5).
			cellPoint.x = point.x - cellRect.x;
			cellPoint.y = point.y - cellRect.y;
			getComponent().setSize(cellRect.width, cellRect.height);
	}

	/**
	 * Checks if row is selected.
	 *
	 * @param table
	 * @param rowIndex
	 * @return true if the row is selected
	 */
	private boolean isRowSelected(final JTable table, final int rowIndex)
	{
		// Check selected rows
		for(int selectedRow : table.getSelectedRows())
		{
			if(selectedRow == rowIndex)
				return true;
		}
		// Falls back to the table's own check when the index is not in getSelectedRows.
		return table.isRowSelected(rowIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getToolTipText(final JTable table, final int row, final int column, final TableCellValue tableCellValue)
	{
		// Tooltips come only from the cell last marked hit in prepareRendering.
		if(!hit)
			return null;
		final Component component = getComponentAt(cellRect, cellPoint);
		if(!(component instanceof JComponent))
			return null;
		return ((JComponent)component).getToolTipText();
	}

	/**
	 *{@inheritDoc}
	 */
	public boolean mouseClicked(JTable table, int row, int column, TableCellValue tableCellValue) {
		return false;
	}

	/**
	 *{@inheritDoc}
	 */
	public boolean mousePressed(JTable table, int row, int column, TableCellValue tableCellValue) {
		return false;
	}

	/**
	 *{@inheritDoc}
	 */
	public boolean mouseReleased(JTable table, int row, int column, TableCellValue tableCellValue) {
		return false;
	}

	/**
	 *{@inheritDoc}
	 */
	public boolean requiresEventsPropagation()
	{
		return false;
	}

}
