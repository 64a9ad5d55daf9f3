/*
 * A cell renderer for a structure comparison table that marks columns whose values differ between
 * the first two rows. After the base renderer has set font and color, every cell in such a column
 * gets the configured changed foreground and, if enabled, a bold font. Both settings are read once
 * from the view's GUI properties in the constructor. The comparison runs again for each rendered
 * cell.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

import javax.swing.JComponent;

public class StructureComparisonOriginalsRenderer extends AttributeCellRenderer {
	/**
	 * The default is replaced in the constructor by the view's
	 * "structurecomparison-changed-foreground" color.
	 */
	private Color changedColor = JIDETable.foreground;
	private boolean changedAttributesBold = false;

	public StructureComparisonOriginalsRenderer(IView view, Boolean rowHighlighting,
			JIDETableManager tablemanager, Boolean withIcon, SelectionContext contextSelection, JIDETable table,
			Boolean displayGhostSelection) {
		super(view, rowHighlighting, tablemanager, withIcon, contextSelection, table, displayGhostSelection);
		this.changedColor = GuiGetter.getColor(view, view.getLocal(), "structurecomparison-changed-foreground");
		this.changedAttributesBold = GuiGetter.getBoolean(view, view.getLocal(),
				"structurecomparison-changed-attributes-bold");
	}

	@Override
	protected void configureFont(JComponent component, boolean hasFocus, boolean isRowSelected, TableCellValue value,
			int row, int column, boolean enabled) {
		super.configureFont(component, hasFocus, isRowSelected, value, row, column, enabled);
		if (changedAttributesBold && isChanged(column))
			component.setFont(component.getFont().deriveFont(Font.BOLD));
	}

	@Override
	protected void configureColor(JComponent component, boolean hasFocus, boolean isRowSelected, TableCellValue value,
			int row, int column, boolean enabled) {
		super.configureColor(component, hasFocus, isRowSelected, value, row, column, enabled);
		if (isChanged(column))
			component.setForeground(changedColor);
	}

	private boolean isChanged(int column) {
		JIDETable table = manager.getJIDETable();
		// With fewer than two rows there is nothing to compare, so no column counts as changed.
		if (table.getRowCount() < 2) {
			return false;
		}
		// Without the icon inside, the renderer's column is shifted by the column count of
		// getTable1(); e.g. 2 columns there turn column 1 into 3.
		column = withIconInside ? column : column + table.getTable1().getColumnCount();
		// compare the values of the first and second row in this column
		final TableCellValue value1 = (TableCellValue) table.getValueAt(0, column);
		final TableCellValue value2 = (TableCellValue) table.getValueAt(1, column);
		// Compares the string forms, so two null strings count as equal and leave the column
		// unmarked.
		return !Objects.equals(getTableCellStringValue(value1), getTableCellStringValue(value2));
	}

}
