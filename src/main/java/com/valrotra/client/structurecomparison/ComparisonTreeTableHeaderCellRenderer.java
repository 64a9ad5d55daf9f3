package com.valrotra.client.structurecomparison;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.ILocal;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the header cells of the tree tables of a structure comparison with the table header
 * colours and font of the view; the header UI adds the highlight of the column under the mouse.
 */
class ComparisonTreeTableHeaderCellRenderer extends DefaultTableCellRenderer {

	ComparisonTreeTableHeaderCellRenderer(StructureComparisonView view, ILocal local) {
		// Colours and font come from the view's "tableheader" category and are set once here, not
		// for each cell.
		ComponentFactory.configureColorsAndFont(this, view, local, view.getManager().getCategory("tableheader"));
		setHorizontalAlignment(JLabel.LEFT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// header cells are never shown as selected or focused
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		// Set on every call, since the superclass call above puts its own no-focus border on the
		// label each time.
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
