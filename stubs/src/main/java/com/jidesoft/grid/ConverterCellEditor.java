/*
 * Part of the replacement for the commercial JIDE grid classes, written for CellEditorManager's
 * default editors and DoubleCellEditor: a text field cell editor that converts between the value
 * and its text with a jide-oss ObjectConverter (the given one, else the one ObjectConverterManager
 * has for the cell's class and converter context).
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;

class ConverterCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	private ObjectConverter converter;
	private Class<?> type;
	private ConverterContext context;

	ConverterCellEditor(ObjectConverter converter) {
		super(new JTextField());
		this.converter = converter;
		setClickCountToStart(2);
	}

	void setObjectConverter(ObjectConverter converter) {
		this.converter = converter;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		type = value == null ? String.class : value.getClass();
		context = null;
		if (table instanceof TreeTable) {
			TreeTableModel model = ((TreeTable) table).getTreeTableModel();
			if (model != null) {
				int modelRow = table.convertRowIndexToModel(row);
				int modelColumn = table.convertColumnIndexToModel(column);
				if (model.getCellClassAt(modelRow, modelColumn) != null) {
					type = model.getCellClassAt(modelRow, modelColumn);
				}
				context = model.getConverterContextAt(modelRow, modelColumn);
			}
		}
		Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		((JTextField) getComponent()).setText(value == null ? "" : toText(value));
		return component;
	}

	private String toText(Object value) {
		return converter != null ? converter.toString(value, context) : ObjectConverterManager.toString(value, type, context);
	}

	@Override
	public Object getCellEditorValue() {
		String text = ((JTextField) getComponent()).getText();
		if (text == null || text.isEmpty()) {
			return type == String.class ? text : null;
		}
		if (converter != null) {
			return converter.fromString(text, context);
		}
		if (type == null || type == String.class || type == Object.class) {
			return text;
		}
		return ObjectConverterManager.fromString(text, type, context);
	}

	/**
	 * Text that cannot be converted keeps the editor open.
	 */
	@Override
	public boolean stopCellEditing() {
		String text = ((JTextField) getComponent()).getText();
		if (text != null && !text.isEmpty() && type != String.class && type != Object.class && getCellEditorValue() == null) {
			return false;
		}
		return super.stopCellEditing();
	}
}
