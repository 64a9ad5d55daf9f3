/*
 * Cell editor for the link column that runs commands instead of editing. When an edit starts on a
 * row whose value is a client ID, it looks up the link browser configuration for that ID's type.
 * It asks that configuration for the link commands of the current perspective, field key and
 * displayed text, and executes each one with parameters describing the clicked entity. It always
 * returns no component, so no editor appears.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
public class EntitySelectionListTableInfoCellEditor extends AbstractCellEditor implements TableCellEditor {

	private AttributeKey attributeKey;
	/**
	 * Passed to each command as the linkField parameter.
	 */
	IValueField field;
	
	public EntitySelectionListTableInfoCellEditor(AttributeKey attributeKey, IValueField field) {
		this.attributeKey = attributeKey;
		this.field = field;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		EntitySelectionListTableModel model = (EntitySelectionListTableModel)table.getModel();
		ValidValueObject clickedValue = model.getRowValue(row);
		// Values that are not client IDs have no link and do nothing.
		if(clickedValue.getValue() instanceof ClientIDAttribute) {
			ClientIDAttribute id = (ClientIDAttribute)clickedValue.getValue();
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(id.getType(), "*", "link");
			if(config == null) {
				return null;
			}
			Command[] commands = config.getOnLinkClick(Application.instance().getCurrentPerspectiveName(), attributeKey, clickedValue.getDisplayedValue());
			for (Command command : commands){
				// Each command gets its own entity holding the ID and the displayed text as
				// DisplayedName.
				Entity e = new Entity();
				e.setID(id);
				e.addAttribute("DisplayedName", clickedValue.getDisplayedValue());
				EntityHandle eh = new EntityHandle(e);
				CommandParameter cp = command.getParameter(eh);
				cp.setParameter("linkValue", clickedValue.getValue());
				cp.setParameter("linkField", field);
				cp.setParameter("linkView", Application.instance().getCurrentPerspective());
				command.execute();
			}
		}
		
		return null;
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}
}
