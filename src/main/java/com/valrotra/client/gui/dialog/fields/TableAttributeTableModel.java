/*
 * Exposes a TableAttribute to a JTable, with column titles and editability taken from the
 * attribute type's table configuration.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.TableAttribute;
import com.valrotra.tools.translator.Translations;

import javax.swing.table.AbstractTableModel;

class TableAttributeTableModel extends AbstractTableModel {
   private TableAttribute table;
   private AttributeType type;
   private Translations translation;

   public TableAttributeTableModel(AttributeType attributeType, TableAttribute tableAttrib, Translations translation) {
      this.table = tableAttrib;
      this.type = attributeType;
      this.translation = translation;
   }

   @Override
   public int getColumnCount() {
      return this.table.getColumnCount();
   }

   @Override
   public int getRowCount() {
      return this.table.getRowCount();
   }

   @Override
   public String getColumnName(int col) {
      // Columns with a configured type show its translated label. Other columns show the
      // translated raw header.
      AttributeType type = this.type.getTableAttributeConfig().getType(this.table.getHeader()[col]);
      if (type == null) {
         return translation.translate(this.table.getHeader()[col]);
      }
      return translation.translate(type.getLabel());
   }

   @Override
   public Object getValueAt(int row, int col) {
      // TableAttribute is addressed column first, so the row and col arguments are swapped here.
      return this.table.getAt(col, row).getValue();
   }

   @Override
   public Class getColumnClass(int c) {
      // Row 0 decides the class for the whole column. A null cell there makes the column a String
      // column.
      if (getValueAt(0, c) == null) {
         return String.class;
      }
      return getValueAt(0, c).getClass();
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      // Columns without a configured type are read-only. Value-list columns follow isEnabled, and
      // the rest follow isEditable.
      AttributeType ty = this.type.getTableAttributeConfig().getType(this.table.getHeader()[col]);
      if (ty == null) {
         return false;
      }
      if (ty.hasValueList()) {
         return ty.isEnabled();
      } else {
         return ty.isEditable();
      }
   }

   @Override
   public void setValueAt(Object value, int row, int col) {
      table.setAt(col, row, value);
      // Notifies the JTable so the changed cell is repainted.
      fireTableCellUpdated(row, col);
   }
}
