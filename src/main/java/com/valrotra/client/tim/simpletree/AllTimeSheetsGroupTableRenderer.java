/*
 * Sets cell colors and labels for a grouped time-sheet table on top of the inherited attribute
 * renderer. The inherited renderer runs first, and cells in validation error keep its colors.
 * Other cells take a background in a fixed order: selected rows first, then group rows, then plain
 * rows. One column shows a placeholder instead of an empty value.
 */
package com.valrotra.client.tim.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.simplegrouptable.GroupRowWrapper;
import com.valrotra.client.simpletree.AttributeCellRenderer;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.datamodel.Entity;

import java.awt.Color;

import javax.swing.JComponent;

public class AllTimeSheetsGroupTableRenderer extends AttributeCellRenderer {


	public AllTimeSheetsGroupTableRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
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

		// Selection comes before the group test, so a selected group row turns mid gray (0xaa). It
		// falls through to the group or white branch only when ghostSelection and
		// displayGhostSelection are both true.
		if (isRowSelected && (!ghostSelection || !displayGhostSelection)) {
			component.setBackground(new Color(0xaa,0xaa,0xaa));
		}
		else if(GroupRowWrapper.ENTITY_GROUP_TYPE.equals(entity.getType())) {
			component.setBackground(new Color(0xe6,0xe6,0xe6));
		}
		else {

			component.setBackground(new Color(0xff,0xff,0xff));
		}

	}



	@Override
	protected String getCellText(TableCellValue tableCellValue, int columnIndex) {
		// Only a null value in the HoursIfClosed column becomes "--". Any non-null value, and
		// every other column, goes through the inherited text.
		if ("HoursIfClosed".equals(tableCellValue.getAttributeKey().getName())) {
			//show a placeholder when there is no value
			if (tableCellValue.getValue() == null) {
				return "--";
			}
		}
		return super.getCellText(tableCellValue, columnIndex);
	}


}
