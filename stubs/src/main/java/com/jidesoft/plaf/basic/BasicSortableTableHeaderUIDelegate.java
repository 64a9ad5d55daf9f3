/*
 * Replacement for the commercial JIDE class
 * com.jidesoft.plaf.basic.BasicSortableTableHeaderUIDelegate, written from its callers in this
 * project: paints every header cell with its renderer after handing the renderer component to the
 * customizeRendererComponent hook, keeping room for a subclass's button at the right.
 */
package com.jidesoft.plaf.basic;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.jidesoft.plaf.TableHeaderUIDelegate;

public class BasicSortableTableHeaderUIDelegate implements TableHeaderUIDelegate {

	protected JTableHeader header;
	protected CellRendererPane rendererPane;

	public BasicSortableTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
		this.header = header;
		this.rendererPane = rendererPane;
	}

	/**
	 * The hook that adjusts a header cell's renderer component before it is painted (row is -1).
	 */
	protected void customizeRendererComponent(Component renderer, int row, int column, Rectangle rect) {
	}

	public void paint(Graphics g, JComponent c) {
		if (header == null || header.getColumnModel().getColumnCount() <= 0) {
			return;
		}
		if (rendererPane.getParent() != header) {
			header.add(rendererPane);
		}
		TableColumnModel columnModel = header.getColumnModel();
		Rectangle clip = g.getClipBounds();
		Point left = clip == null ? new Point(0, 0) : clip.getLocation();
		Point right = clip == null ? new Point(header.getWidth(), 0) : new Point(clip.x + clip.width - 1, clip.y);
		int first = header.columnAtPoint(left);
		int last = header.columnAtPoint(right);
		if (first == -1) {
			first = 0;
		}
		if (last == -1) {
			last = columnModel.getColumnCount() - 1;
		}
		TableColumn dragged = header.getDraggedColumn();
		for (int column = first; column <= last; column++) {
			if (columnModel.getColumn(column) == dragged) {
				continue;
			}
			paintCell(g, column, header.getHeaderRect(column));
		}
		if (dragged != null) {
			int column = viewIndexOf(dragged);
			if (column >= 0) {
				Rectangle rect = header.getHeaderRect(column);
				rect.x += header.getDraggedDistance();
				paintCell(g, column, rect);
			}
		}
		rendererPane.removeAll();
	}

	private int viewIndexOf(TableColumn column) {
		TableColumnModel columnModel = header.getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			if (columnModel.getColumn(i) == column) {
				return i;
			}
		}
		return -1;
	}

	private void paintCell(Graphics g, int column, Rectangle rect) {
		TableColumn tableColumn = header.getColumnModel().getColumn(column);
		TableCellRenderer renderer = tableColumn.getHeaderRenderer();
		if (renderer == null) {
			renderer = header.getDefaultRenderer();
		}
		JTable table = header.getTable();
		Component component = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
		customizeRendererComponent(component, -1, column, rect);
		int buttonWidth = getButtonWidth(column);
		Border border = null;
		boolean roomNeeded = buttonWidth != 0 && component instanceof JComponent;
		if (roomNeeded) {
			// the renderer keeps filling the whole cell; its content moves out of the button's room
			border = ((JComponent) component).getBorder();
			Border inner = BorderFactory.createEmptyBorder(0, 0, 0, buttonWidth);
			((JComponent) component).setBorder(border == null ? inner : BorderFactory.createCompoundBorder(border, inner));
		}
		rendererPane.paintComponent(g, component, header, rect.x, rect.y, rect.width, rect.height, true);
		if (roomNeeded) {
			((JComponent) component).setBorder(border);
		}
		paintButton(g, column, rect);
	}

	/**
	 * The width a subclass keeps free at the right of a cell for its button.
	 */
	int getButtonWidth(int column) {
		return 0;
	}

	void paintButton(Graphics g, int column, Rectangle rect) {
	}
}
