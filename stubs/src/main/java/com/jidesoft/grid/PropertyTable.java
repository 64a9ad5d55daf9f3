/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.PropertyTable, written from its
 * callers in this project: a two-column name/value TreeTable over a PropertyTableModel. Values are
 * edited with the CellEditorManager editor for the property's type and editor context and shown
 * through jide-oss converters; cell styles of a StyleModel and editor styles of an
 * EditorStyleTableModel are applied; with row auto resizing each row takes the height its cells
 * ask for.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class PropertyTable extends TreeTable {

	private static final long serialVersionUID = 1L;

	private boolean rowAutoResizes;
	private boolean enableIgnored;
	private boolean rowHeightsPending;

	public PropertyTable() {
		super();
		setSortable(false);
		CellRendererManager.initDefaultRenderer();
	}

	public PropertyTableModel getPropertyTableModel() {
		TableModel model = getModel();
		return model instanceof PropertyTableModel ? (PropertyTableModel) model : null;
	}

	/**
	 * Expands the top-level rows (the categories).
	 */
	public void expandFirstLevel() {
		PropertyTableModel model = getPropertyTableModel();
		if (model == null) {
			return;
		}
		for (Object row : model.getOriginalRows()) {
			if (row instanceof Expandable) {
				model.expandRow((Expandable) row, true);
			}
		}
	}

	public void setRowAutoResizes(boolean rowAutoResizes) {
		this.rowAutoResizes = rowAutoResizes;
		revalidate();
		repaint();
	}

	public void setHideMargin(boolean hideMargin) {
		// This toggles the grid lines, not the left margin that JIDE's PropertyTable hides.
		setShowGrid(!hideMargin);
	}

	/**
	 * The table draws no margin of its own, so there is no margin background to paint.
	 */
	public void setPaintMarginBackground(boolean paintMarginBackground) {
	}

	/**
	 * An enable-ignored table keeps looking and scrolling like an enabled one.
	 */
	public boolean isEnableIgnored() {
		return enableIgnored;
	}

	public void setEnableIgnored(boolean enableIgnored) {
		this.enableIgnored = enableIgnored;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		TableModel model = getModel();
		if (model instanceof StyleModel && ((StyleModel) model).isCellStyleOn() && component instanceof JComponent) {
			CellStyle style = ((StyleModel) model).getCellStyleAt(convertRowIndexToModel(row), convertColumnIndexToModel(column));
			if (style != null && style.getBorder() != null) {
				((JComponent) component).setBorder(style.getBorder());
			}
		}
		if (rowAutoResizes) {
			int height = Math.max(component.getPreferredSize().height, getRowHeight());
			if (height > getRowHeight(row) && !rowHeightsPending) {
				rowHeightsPending = true;
				SwingUtilities.invokeLater(this::fitRowHeights);
			}
		}
		return component;
	}

	/**
	 * Sets every row to the height its tallest cell asks for.
	 */
	private void fitRowHeights() {
		rowHeightsPending = false;
		int base = getRowHeight();
		for (int row = 0; row < getRowCount(); row++) {
			int height = base;
			for (int column = 0; column < getColumnCount(); column++) {
				Component component = super.prepareRenderer(getCellRenderer(row, column), row, column);
				height = Math.max(height, component.getPreferredSize().height);
			}
			if (getRowHeight(row) != height) {
				setRowHeight(row, height);
			}
		}
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		TableCellEditor editor = super.getCellEditor(row, column);
		if (editor instanceof MultilineTableCellEditor && getModel() instanceof EditorStyleTableModel) {
			((MultilineTableCellEditor) editor).setEditorStyle(((EditorStyleTableModel) getModel())
					.getEditorStyleAt(convertRowIndexToModel(row), convertColumnIndexToModel(column)));
		}
		return editor;
	}
}
