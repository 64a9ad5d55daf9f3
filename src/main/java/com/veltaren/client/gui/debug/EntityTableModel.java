package com.veltaren.client.gui.debug;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Lists the attributes of an entity and, after them, those of the relation it was reached by:
 * one row per attribute with its source, key and value.
 */
public class EntityTableModel extends AbstractTableModel {

	/**
	 * Each row array holds the values in this column order.
	 */
	private static final String[] COLUMNS = { "Source", "Attribute", "Value" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final List<Object[]> rows = new ArrayList<Object[]>();

	public EntityTableModel(Entity entity) {
		// The constructor fills the rows directly and fires no event, since no listener is
		// registered yet.
		fill(entity, null);
	}

	/**
	 * Shows the entity and the relation of the handle; either may be null. The rows change on the
	 * Swing thread, as the changes of entities are reported from the threads of the commands.
	 */
	public void setEntity(final EntityHandle handle) {
		// The handle is read only when the task runs on the Swing thread, so the rows show the
		// entity and relation of that moment.
		SwingThreadRunner.invokeLater(() -> {
			fill(handle.getEntity(), handle.getRelation());
			fireTableDataChanged();
		});
	}

	private void fill(Entity entity, Entity relation) {
		// Clearing first drops the rows of the previous entity; entity rows always come before
		// relation rows.
		rows.clear();
		add("entity", entity); //$NON-NLS-1$
		add("relation", relation); //$NON-NLS-1$
	}

	private void add(String source, Entity entity) {
		if (entity == null) {
			return;
		}
		for (Attribute attribute : entity.getAttributeList()) {
			// String.valueOf shows a null key as "null".
			rows.add(new Object[] { source, String.valueOf(attribute.getKey()), attribute.getStringValue() });
		}
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}
}
