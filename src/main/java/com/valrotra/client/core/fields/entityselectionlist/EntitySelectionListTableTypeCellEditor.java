/*
 * Cell editor for the type column with two modes. With the combo box enabled it returns the shared
 * type box, pointed at the row's value and with its button tinted by the list renderer's
 * background for that row. Otherwise starting an edit just moves the row to the next member type
 * and returns no component, so a click cycles the type.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

@SuppressWarnings("serial")
public class EntitySelectionListTableTypeCellEditor extends DefaultCellEditor
{
	private IGuiContext guiContext;
	private ILocal local;
	private boolean comboboxEnabled = false;
	
	public EntitySelectionListTableTypeCellEditor(IGuiContext guiContext, ILocal local, EntitySelectionListTableModel model, boolean comboboxEnabled, boolean darkTheme) 
	{
		super(new EntitySelectionListTypeBox(guiContext, local, model, darkTheme));
		this.guiContext = guiContext;
		this.local = local;
		this.comboboxEnabled = comboboxEnabled;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) 
	{
		if(comboboxEnabled) {
			EntitySelectionListTypeBox editor = (EntitySelectionListTypeBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			editor.vvo = ((EntitySelectionListTableModel)table.getModel()).getElementAt(row);
			Color background = EntitySelectionListCellRenderer.getBackgroundColor(guiContext, local, table, row, true, true, true);
			editor.setColor(background);
			return editor;
		}else {
			EntitySelectionListTableModel model = (EntitySelectionListTableModel)table.getModel();
			ValidValueObject vvo = model.getElementAt(row);
			EntitySelectionListMemberType type = model.getMemberType(vvo);
			List<EntitySelectionListMemberType> types = model.getMemberTypes();
			int index = types.indexOf(type);
			// Example: with types A, B, C and current C at index 2, (2 + 1) % 3 gives 0, so A; a
			// type not found (index -1) gives the first. The model only allows editing this column
			// with two or more types, so the modulo never divides by zero.
			index = (index + 1) % types.size();
			
			model.setMemberType(vvo, types.get(index));
			return null;
		}
	}
	
	

}
