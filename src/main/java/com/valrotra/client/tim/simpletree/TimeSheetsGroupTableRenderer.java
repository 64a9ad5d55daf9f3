/*
 * Colors a grouped time-sheet table after the inherited renderer has run, and leaves
 * validation-error cells as that renderer styled them. Selected rows turn mid gray unless
 * ghostSelection and displayGhostSelection are both true. Group rows turn light gray and other
 * rows white, with closed sheets getting grayed text.
 */
package com.valrotra.client.tim.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.simplegrouptable.GroupRowWrapper;
import com.valrotra.client.simpletree.AttributeCellRenderer;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;

import java.awt.Color;

import javax.swing.JComponent;

public class TimeSheetsGroupTableRenderer extends AttributeCellRenderer {


	public TimeSheetsGroupTableRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
		super(parentView, rowHighlightingEnabled, man, withIcon, contextSelection, jideTable, displayGhostSelection);

	}

	@Override
	protected void configureColor(JComponent component, boolean hasFocus, boolean isRowSelected, TableCellValue tableCellValue, int rowIndex, int columnIndex, boolean cellEditable) {
		super.configureColor(component, hasFocus, isRowSelected, tableCellValue, rowIndex, columnIndex, cellEditable);
		//do nothing in case of validation error
		if (tableCellValue.getAttribute() != null && tableCellValue.getAttribute().isValidationError()) {
			return;
		}

		Entity entity = tableCellValue.getEntity();

		// The selection branch comes first, so a selected closed sheet shows mid gray without the
		// grayed text.
		if (isRowSelected && (!ghostSelection || !displayGhostSelection)) {
			component.setBackground(new Color(0xaa,0xaa,0xaa));
		}
		else if(GroupRowWrapper.ENTITY_GROUP_TYPE.equals(entity.getType())) {
			component.setBackground(new Color(0xe6,0xe6,0xe6));
		}
		else {

			component.setBackground(new Color(0xff,0xff,0xff));
			//gray out
			Attribute closedAtt = entity.getAttribute("Closed", "BASE");
			// Only a present Closed attribute whose boolean value is true grays the text. A
			// missing attribute leaves the inherited foreground.
			if (closedAtt != null && closedAtt.getBooleanValue() ) {
				component.setForeground(new Color(0xD2, 0xD2, 0xD2));
			}
		}

	}

}
