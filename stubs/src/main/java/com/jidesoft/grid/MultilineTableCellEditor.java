/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.MultilineTableCellEditor, written
 * from its callers in this project: a cell editor with a wrapping text area in a scroll pane; the
 * editor style (set by PropertyTable from an EditorStyleTableModel) tells whether the text may be
 * typed in.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

public class MultilineTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	protected JTextArea _textArea;
	protected JScrollPane _scrollPane;
	private int editorStyle;

	public MultilineTableCellEditor() {
		_textArea = new JTextArea();
		_scrollPane = new JScrollPane(_textArea);
		_scrollPane.setBorder(BorderFactory.createEmptyBorder());
	}

	public JTextArea getTextArea() {
		return _textArea;
	}

	public int getEditorStyle() {
		return editorStyle;
	}

	void setEditorStyle(int editorStyle) {
		this.editorStyle = editorStyle;
	}

	public void setCellEditorValue(Object value) {
		_textArea.setText(value == null ? "" : value.toString());
		_textArea.setCaretPosition(0);
	}

	/**
	 * Sets the text area up for editing: wrapping at words.
	 */
	public void customizeTextArea() {
		_textArea.setLineWrap(true);
		_textArea.setWrapStyleWord(true);
	}

	public Object getCellEditorValue() {
		return _textArea.getText();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		setCellEditorValue(value);
		customizeTextArea();
		if (editorStyle != 0) {
			_textArea.setEditable(editorStyle == 3);
		}
		return _scrollPane;
	}
}
