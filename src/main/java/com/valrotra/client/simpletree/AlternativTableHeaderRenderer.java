/*
 * A renderer for the alternative column chooser that starts each run of rows of the same entity
 * type with a header label. It reuses the superclass's cell panels; on the first row of a run it
 * adds one shared label carrying the attribute's name and doubles that row's height.
 * getTableCellRendererComponent records the table before rendering, and both render-component
 * methods read that field for the header border and the row heights.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class AlternativTableHeaderRenderer extends AttributeCellRenderer {

	private static Logger log = Logger.getLogger(AlternativTableHeaderRenderer.class);
	private JIDETableManager manager;
	/**
	 * One label shared by all rendered cells. Each render removes it from the panel and re-adds it
	 * only where a new type run starts.
	 */
	private JLabel headerText;
	private JTable table;
	/** use the standard table header's border, so it will look good when first shown */
	private Border border;
	private JIDETable jideTable;
	/**
	 * Label text used when the cell has no attribute.
	 */
	private String blank = " ";
	private boolean withIcon;
	private CellConstraints cc = new CellConstraints();

	public AlternativTableHeaderRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection,
			JIDETable jideTable, Boolean displayGhostSelection) {
		super(parentView, rowHighlightingEnabled, man, withIcon, contextSelection, jideTable, displayGhostSelection);
		manager = man;
		this.jideTable = jideTable;
		ILocal local = manager.getParentView().getLocal();

		headerText = ComponentFactory.LABEL.create(parentView, local);
		headerText.setText("header");
		headerText.setVisible(true);

		this.withIcon = withIcon;

		// Set Colors
		headerText.setBackground(jideTable.headerBackground);
		headerText.setForeground(jideTable.headerForeground);
		headerText.setAlignmentX(JLabel.LEFT_ALIGNMENT);

	}

	@Override
	public Component getDefaultRenderComponent(boolean isCellSelected, boolean hasFocus, TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean isEditable) {

		// Normal height by default; only the first row of a type run is doubled below.
		int rowHeight = manager.getCustomRowHeight();
		JPanel component = (JPanel) super.getDefaultRenderComponent(isCellSelected, hasFocus, tableCellValue, rowIndex, columnIndex, isEditable);

		// The shared label may still sit in the panel from an earlier render. Removing it first
		// keeps it out of rows that don't start a run, and any failure is only printed.
		try {
			component.remove(headerText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		headerText.setOpaque(true);
		// Borrows the border of the table header's own default renderer, fetched again on every
		// render.
		border = ((JComponent) table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "", false, false, 0, 0)).getBorder();
		headerText.setBorder(border);

		headerText.setBackground(jideTable.headerBackground);
		headerText.setForeground(jideTable.headerForeground);

		TableCellValue tcv = null;
		// The row above is read from column 0 of the jideTable's first table. Row 0 has no row
		// above, so it always starts a run.
		if (rowIndex > 0)
			tcv = (TableCellValue) jideTable.getTable1().getValueAt(rowIndex - 1, 0);

		// Entity types are compared by their type string. For rows of types A, A, B, rows 0 and 2
		// start runs and get double height with a header, and row 1 keeps the normal height.
		if (tcv == null || !tableCellValue.getEntity().getType().getType().equals(tcv.getEntity().getType().getType())) {
			rowHeight = manager.getCustomRowHeight() * 2; // Double the height of the row to put 2 labels.
			Attribute attribute = tableCellValue.getAttribute();
			if (attribute != null) {
				String text = attribute.getName();
				headerText.setText(text);
				component.add(headerText, BorderLayout.NORTH);
			} else {
				String text = blank;
				headerText.setText(text);
				component.add(headerText, BorderLayout.NORTH);
			}
		}

		// setRowHeight is called only when the height differs, so rows that already have the right
		// height are left alone on each render.
		if (table.getRowHeight(rowIndex) != rowHeight)
			table.setRowHeight(rowIndex, rowHeight);

		return component;
	}

	@Override
	public Component getBooleanRenderComponent(boolean isCellSelected, boolean hasFocus, TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean isEditable, boolean booleanValue) {

		int rowHeight = manager.getCustomRowHeight();
		JPanel component = (JPanel) super.getBooleanRenderComponent(isCellSelected, hasFocus, tableCellValue, rowIndex, columnIndex, isEditable);

		try {
			component.remove(headerText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		headerText.setOpaque(true);
		border = ((JComponent) table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "", false, false, 0, 0)).getBorder();
		headerText.setBorder(border);

		headerText.setBackground(jideTable.headerBackground);
		headerText.setForeground(jideTable.headerForeground);

		TableCellValue tcv = null;
		if (rowIndex > 0)
			tcv = (TableCellValue) jideTable.getTable1().getValueAt(rowIndex - 1, 0);

		if (tcv == null || !tableCellValue.getEntity().getType().getType().equals(tcv.getEntity().getType().getType())) {
			rowHeight = manager.getCustomRowHeight() * 2; // Double the height of the row to put 2 labels.
			Attribute attribute = tableCellValue.getAttribute();
			if (attribute != null) {
				String text = attribute.getName();
				headerText.setText(text);
				// Here the label goes into row 1 spanning two columns through JGoodies
				// CellConstraints, where the default variant uses BorderLayout.NORTH.
				component.add(headerText, cc.xyw(1, 1, 2));
			} else {
				String text = blank;
				headerText.setText(text);
				component.add(headerText, cc.xyw(1, 1, 2));
			}
		}

		if (table.getRowHeight(rowIndex) != rowHeight)
			table.setRowHeight(rowIndex, rowHeight);

		return component;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isCellSelected, boolean hasFocus, int rowIndex, int columnIndex) {
		// Kept for the render-component methods above, which use it for the header border and the
		// row heights.
		this.table = table;
		return super.getTableCellRendererComponent(table, value, isCellSelected, hasFocus, rowIndex, columnIndex);
	}

}
