/*
 * Cell editor for the remove column: starting an edit deletes that row from the table's model at
 * once and returns no component, so no editor is shown and the cell value is always null.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
public class EntitySelectionListTableDeleteCellEditor extends AbstractCellEditor implements TableCellEditor {

	private EntitySelectionListTableModel model;
	private int row = -1;
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		
		// The table's model must be an EntitySelectionListTableModel, or the cast throws.
		model = (EntitySelectionListTableModel)table.getModel();
		this.row = row;
		model.remove(this.row);
		return null;
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}
	
	private MouseAdapter actionListener = new MouseAdapter() {
		
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only primary-button clicks remove the row remembered from the last edit.
			if(e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			model.remove(row);
			cancelCellEditing();
		}
	};

}
