/*
 * A cell renderer for the alternative column chooser that shades rows of one entity type, the
 * chooser's core class type, with the alternate row colour. Everything else comes from
 * AttributeCellRenderer, and only the colouring is replaced.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;

import java.awt.Color;

import javax.swing.JComponent;

public class AlternativChooseColumnsCellRenderer extends AttributeCellRenderer
{



	/**
	 * @param parentView
	 * @param rowHighlightingEnabled
	 * @param man
	 * @param withIcon
	 * @param contextSelection
	 * @param jideTable
	 * @param displayGhostSelection
	 */
	public AlternativChooseColumnsCellRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection,
			JIDETable jideTable, Boolean displayGhostSelection)
	{
		super(parentView, rowHighlightingEnabled, man, withIcon, contextSelection, jideTable, displayGhostSelection);
	}
	/**
	 * Configures the component background and foreground colours as well as setting editable or read only cell backgrounds
	 *
	 * @param component
	 * @param hasFocus
	 * @param isCellSelected
	 * @param tableCellValue
	 */
	protected void configureColor(JComponent component, boolean hasFocus, boolean isCellSelected, TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean isEditable)
	{
		EntityTreeNode node = tableCellValue.getNode();
		EntityHandle handle = node.getEntityHandle();

		// A cell counts as modifiable when its entity handle has either an entity dialog or a
		// relation dialog, which selects the not-editable colours below.
		boolean isModifiable = handle.getEntityDialog() != null || handle.getRelationDialog() != null;
		boolean isAlternateRow = false;
		Entity e = handle.getEntity();
		EntityType eType = e.getType();
		
		// When a ghost selection exists and ghost display is on, a selected cell gets the ordinary
		// row colours here, although later steps still pick the selection variants from
		// isCellSelected.
		if(isCellSelected && (!ghostSelection || !displayGhostSelection))
		{
			component.setForeground(JIDETable.selectionForeground);
			component.setBackground(JIDETable.selectionBackground);
		}
		else
		{
			component.setForeground(JIDETable.foreground);
			// This is an identity comparison, so only rows whose entity type is that same object
			// are alternate. isAlternateRow stays false on the selected path, where only the
			// selection colours below are used.
			if (eType == AlternativChooseColumnsDialog.CORE_CLASS_TYPE) 
			{
				isAlternateRow = true;
				component.setBackground(JIDETable.rowAlternateBackground);
			}else
				component.setBackground(JIDETable.rowBackground);
			
			// Highlighting is read from the manager's root config, not from the constructor
			// argument. It replaces the base colour only when the row has a highlight colour.
			if(manager.getEntityModel().getRootConfig().isRowHighlightingEnabled())
			{
				Color highlight = getHighlightRowColor(rowIndex);
				if(highlight != null)
					component.setBackground(highlight);
			}
		}

		// Later writes win: modified beats editable, which beats modifiable, and a validation
		// error below beats all of them, including row highlighting.
		if(tableCellValue.getAttribute() != null && tableCellValue.getAttribute().isModified())
		{
			component.setBackground(isCellSelected ? JIDETable.modifiedSelectionBackground : JIDETable.modifiedBackground);
		}
		else if(isEditable)
		{
			Color notSelectedColor = isAlternateRow ? JIDETable.editableAlternateBackground : JIDETable.editableBackground;
			component.setBackground(isCellSelected ? JIDETable.editableSelectionBackground : notSelectedColor);
		}
		else if(isModifiable)
		{
			Color notSelectedColor = isAlternateRow ? JIDETable.notEditableAlternateBackground : JIDETable.notEditableBackground;
			component.setBackground(isCellSelected ? JIDETable.notEditableSelectionBackground : notSelectedColor);
		}

		if(tableCellValue.getAttribute() != null && tableCellValue.getAttribute().isValidationError())
		{
			component.setBackground(isCellSelected ? JIDETable.errorSelectionBackground : JIDETable.errorBackground);
		}
	}

}
