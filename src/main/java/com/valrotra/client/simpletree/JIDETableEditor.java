package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.configuration.ListNode;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.apache.log4j.Logger;

/**
 * Cell editor of a {@link JIDETable} in edit mode: the cell is edited with the field the form
 * would use for the attribute, bound to the entity or relation dialog of the row. Columns are
 * counted over both tables of the JIDETable, header columns first.
 */
public class JIDETableEditor extends AbstractCellEditor implements TableCellEditor {

	private static Logger log = Logger.getLogger(JIDETableEditor.class);

	private final JIDETable jideTable;
	private final EditTreeTableDialogInfoProvider provider;
	private AttributeField field;
	/**
	 * Both stay -1 until the first edit starts.
	 */
	private int editRow = -1;
	private int editColumn = -1;

	JIDETableEditor(JIDETable jideTable, EditTreeTableDialogInfoProvider provider) {
		this.jideTable = jideTable;
		this.provider = provider;
	}

	/**
	 * Check boxes change on a single click, every other cell starts editing on a double click or
	 * when typing into it.
	 */
	@Override
	public boolean isCellEditable(EventObject event) {
		if (event instanceof MouseEvent) {
			MouseEvent e = (MouseEvent) event;
			JTable table = (JTable) e.getSource();
			int row = table.rowAtPoint(e.getPoint());
			int column = table.columnAtPoint(e.getPoint());
			// A click outside any row or column gives -1 and no value, so it needs a double click
			// like any other non-check-box cell.
			Object value = row < 0 || column < 0 ? null : table.getValueAt(row, column);
			boolean checkBox = value instanceof TableCellValue && ((TableCellValue) value).getType() != null
					&& (((TableCellValue) value).getType().isBoolean() || ((TableCellValue) value).getType().isCheckBox());
			return e.getClickCount() >= (checkBox ? 1 : 2);
		}
		// Key strokes and other non-mouse events always start editing.
		return true;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editRow = row;
		// Converted first, since getKeyForCell and getEditColumn count columns over both tables.
		editColumn = jideTable.toGlobalColumn(table, column);
		TableCellValue cellValue = (TableCellValue) value;
		EntityHandle handle = cellValue.getNode().getEntityHandle();
		AttributeKey key = getKeyForCell(row, editColumn);
		// The relation dialog is used only when the key is a relation attribute and that dialog
		// holds it; otherwise the entity dialog is edited with the full key.
		boolean relation = key.isRelationAttribute() && handle.getRelationDialog() != null
				&& handle.getRelationDialog().hasAttribute(key.getRelationAttribute());
		Dialog dialog = relation ? handle.getRelationDialog() : handle.getEntityDialog();
		AttributeKey dialogKey = relation ? key.getRelationAttribute() : key;
		AttributeType type = dialog.getDialogType(dialogKey);

		EntityHandle parentHandle = null;
		// Rows whose parent is no EntityTreeNode get a null parent handle.
		if (cellValue.getNode().getParent() instanceof EntityTreeNode) {
			parentHandle = ((EntityTreeNode) cellValue.getNode().getParent()).getEntityHandle();
		}
		// Without a provider the field is bound through a default "Update" dialog info.
		IDialogInfo info = provider == null ? new IDialogInfo.DefaultDialogInfo(dialog, handle, "Update", //$NON-NLS-1$
				handle.getEntity().getType(), null, dialogKey, parentHandle)
				: provider.createDialogInfo(dialog, handle, handle.getEntity().getType(), null, dialogKey, parentHandle);

		IView view = jideTable.getManager().getParentView();
		AttributeComponent component = new AttributeComponent(dialogKey, type, new ListNode("null")); //$NON-NLS-1$
		field = Application.getComponentFactory().createAttributeField(component, false, true, info, view, view);
		field.configureForTableEditor();
		// The value is read from the same dialog and key the field is bound to.
		field.setValue(dialog.getAttribute(dialogKey));
		JComponent editorComponent = field.getLayoutComponent();
		editorComponent.setFont(table.getFont());
		return editorComponent;
	}

	@Override
	public Object getCellEditorValue() {
		// Null until the first call to getTableCellEditorComponent.
		if (field == null) {
			return null;
		}
		// Keyed by the field's key, so a relation cell gives the relation attribute key, not the
		// column key.
		Attribute value = new Attribute(field.getAttributeComponent().getAttributeKey(), AttributeField.getValue(field));
		value.setImage(field.getImage());
		return value;
	}

	@Override
	public boolean stopCellEditing() {
		if (field != null) {
			try {
				field.stopEditing();
			} catch (RuntimeException e) {
				log.error(e.getMessage(), e);
			}
		}
		return super.stopCellEditing();
	}

	JIDETable getJIDETable() {
		return jideTable;
	}

	/**
	 * The row of the cell last edited, in the rows of the table.
	 */
	public int getEditRow() {
		return editRow;
	}

	/**
	 * The column of the cell last edited, counted over both tables.
	 */
	public int getEditColumn() {
		return editColumn;
	}

	/**
	 * Returns the key edited in the given cell; the column is counted over both tables.
	 */
	public AttributeKey getKeyForCell(int row, int column) {
		RowWrapper wrapper = jideTable.getRowWrapper(row);
		// Rows without a wrapper give NULL_KEY instead of null.
		if (wrapper == null) {
			return AttributeKey.NULL_KEY;
		}
		EntityHandle handle = wrapper.getTreeNode().getEntityHandle();
		BrowserConfig config = jideTable.getManager().getBrowserConfiguration();
		// The same column may give another key when the row's entity is in edit mode.
		return config.getKeyForColumn(column, handle, handle.isInEditMode());
	}
}
