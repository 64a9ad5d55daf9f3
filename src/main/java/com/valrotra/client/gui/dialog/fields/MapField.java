/*
 * Edits a map-valued attribute as name and value rows in a table with no header. setValue replaces
 * the table model with a new TableAttributeTableModel built from the map's entries. Every cell can
 * be edited, and edits are written straight into that model's array. getValue reads the rows back
 * into a new Hashtable. createComponent must run before the other methods because they all use the
 * table it creates.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Shows the entries of a map attribute as name/value rows in a table.
 */
public class MapField extends AttributeField {
    /**
     * Used only to log, at debug level, an exception caught in setValue.
     */
    private final static Logger log = Logger.getLogger(MapField.class);
    private JTable component;

    public JComponent getComponent() {
        return component;
    }

    public Object getValue() {
        // Rows are rebuilt into a new Hashtable on every call; rows with a null value are skipped,
        // and a null key in a row makes Hashtable.put throw.
        Hashtable<String,String> value = new Hashtable<String, String>();
        int rows = component.getModel().getRowCount();

        for (int i = 0; i < rows; ++i) {
            // Column 0 holds the name and column 1 holds the value; both casts assume the cells
            // hold Strings.
            String key = (String)component.getModel().getValueAt(i, 0);
            String v = (String)component.getModel().getValueAt(i, 1);
            if (v != null)
                value.put(key, v);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
	public void setValue(Attribute attribute) {
        Object value = attribute.getValue();
        
        try {
            String[] columnNames = {"Name", "Value"};
            Object data[][];
            // A null attribute value gives an empty table with no rows.
            if (value == null)  {
                data = new Object[0][];
            } else {
                // If the value is not a Map, the cast throws ClassCastException; the catch below
                // logs it, and the table keeps its previous model.
                Map<String, String> nameValue = (Map<String, String>) value;
                Set<String> keys = nameValue.keySet();
                // Each row is replaced below by a two-element array, so only the outer length, one
                // row per key, matters.
                data = new Object[keys.size()][keys.size()];

                int i = 0;
                // Rows follow the map's key iteration order. For example, a HashMap does not keep
                // insertion order.
                for (String name : keys) {
                    String v = nameValue.get(name);
                    data[i] = new Object[] {name , v};
                    ++i;
                }
            }
            component.setModel(new TableAttributeTableModel(columnNames, data));
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug(e,e);
        }
        // The table is revalidated and repainted even after a failure.
        component.invalidate();
        component.revalidate();
        component.repaint();
    }

    @Override
	public void createComponent(Translations translations, IView parentView, IGuiContext context) {
        super.createComponent(translations, parentView, context);
        String[] columnNames = {"Name", "Value"};
        ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
        // The table starts with no rows, and the column names are given again in each new model
        // that setValue builds.
        component = ComponentFactory.TABLE.create(context, local, new String[][]{}, columnNames);
        ComponentFactory.TABLE.decorate(component, ComponentFactory.getTooltipText(
            attributeComponent.getAttributeType()), false);
        // With the header removed, the "Name" and "Value" titles are not shown.
        component.setTableHeader(null);
    }

    /**
     * clear does nothing, so the rows from the last setValue stay.
     */
    public void clear() {
    }

    @Override
    public void setComponentBackgroundColor(Color color) {
        component.setBackground(color);
    }
    
    @Override
    public Color getComponentBackgroundColor() {
        return component.getBackground();
    }

    /**
     * A table model holding the name/value rows.
     */
    private static class TableAttributeTableModel extends AbstractTableModel {
        String[] columnNames;
        Object [][] data;

        /**
         * The given arrays are stored as they are, so setValueAt writes into the same array that
         * setValue built.
         */
        public TableAttributeTableModel(String[] columns, Object [][] datas) {
            columnNames = columns;
            data = datas;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        @SuppressWarnings("unchecked")
		public Class getColumnClass(int c) {
            // The column class is taken from the cell in row 0.
            return getValueAt(0, c).getClass();
        }

        public boolean isCellEditable(int row, int col) {
            return true;
        }

        public void setValueAt(Object value, int row, int col) {
            data[row][col] = value;
            // Notifies the table so that the edited cell is repainted.
            fireTableCellUpdated(row, col);
        }
    }
    
    public void setEditable(boolean editable) {
        getAttributeType().setEditable(editable);
        component.setEnabled(editable);
    }

    public boolean validate(IDialogInfo form) {
        return true;
    }
}
