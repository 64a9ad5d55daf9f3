/*
 * Edits a table cell with a combo-box field. Each time editing starts, the field's listener is
 * rebound to that cell's row and column name and the field is loaded with the cell value. The
 * selected ValidValueObject is returned as the new cell value.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class TableAttributeCellEditor extends DefaultCellEditor {
   private TableComboBoxField comboBox;
   private AttributeType type;
   private TableField access;
   private IDialogProvider provider;

   /**
    * @param box - combo box field used as editor
    * @param type - type of cell.  May be hasStaticValueList or dynamic
    */
   public TableAttributeCellEditor(TableComboBoxField box, AttributeType type, TableField access, IDialogProvider provider) {
      super((JComboBox)box.getComponent());
      this.comboBox = box;
      this.type = type;
      this.access = access;
      this.provider = provider;
   }

   @Override
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      String columnName = access.getColumnName(column);
      // The listener is rebuilt for every edit, so it always reports the cell currently being
      // edited.
      comboBox.installListener(provider.getDialogInfo(), columnName, row);
      comboBox.setValue(new Attribute(value));
      // Opening an editor marks the table modified even if the value is then left unchanged.
      access.setModified(true);
      return super.getTableCellEditorComponent(table, value, isSelected, row, column);
   }
   @Override
   public Object getCellEditorValue() {
      comboBox.getAttributeType();
      // The value is cast, so the field's value must be a ValidValueObject or null.
      ValidValueObject value = (ValidValueObject)comboBox.getValue();
      return value;
   }
}
