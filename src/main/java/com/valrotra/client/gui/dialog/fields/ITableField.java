/*
 * Extends a value field with table access: adding and removing rows, and reading cells by row and
 * column.
 */
package com.valrotra.client.gui.dialog.fields;

public interface ITableField extends IValueField {

    void addRow();

    void removeRow(int row);

    boolean isEnabled();

    Object getValueAt(int row, int column);

    int getRowCount();

    int getColumnCount();
}
