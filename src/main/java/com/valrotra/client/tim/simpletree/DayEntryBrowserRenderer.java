/*
 * Styles rows of a day-entry browser table after the inherited renderer has set its defaults.
 * Weekday rows get a light gray background and a bold font, and other unselected rows get a white
 * background. Day entries flagged as Empty get pale gray text. Color and font are set in separate
 * overrides, so a selected Weekday row is mid gray and still bold.
 */
package com.valrotra.client.tim.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.simpletree.AttributeCellRenderer;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;

public class DayEntryBrowserRenderer extends AttributeCellRenderer {


	public DayEntryBrowserRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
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

		// When ghostSelection and displayGhostSelection are both true, a selected row is styled
		// like an unselected one.
		if (isRowSelected && (!ghostSelection || !displayGhostSelection)) {
			component.setBackground(new Color(0xaa,0xaa,0xaa));
		}
		else {
			if(EntityType.getInstance("BASE", "Weekday").equals(entity.getType())) {
				component.setBackground(new Color(0xe6,0xe6,0xe6));
			}
			else {
				component.setBackground(new Color(0xff,0xff,0xff));
			}
			// This test is separate from the Weekday test, so the text change sits on top of the
			// white background. For all other types the foreground stays as the inherited renderer
			// left it.
			if(EntityType.getInstance("BASE", "DayEntry").equals(entity.getType())) {
				Attribute emptyAtt = entity.getAttribute("Empty", "BASE");
				// Text is grayed only when the Empty attribute exists, holds a value, and that
				// value is true.
				if(emptyAtt != null && emptyAtt.getValue() != null && emptyAtt.getBooleanValue()) {
					component.setForeground(new Color(0xd2, 0xd2, 0xd2));
				}
			}
		}
	}

	@Override
	protected void configureFont(
			JComponent component,
			boolean hasFocus,
			boolean isRowSelected,
			TableCellValue tableCellValue,
			int rowIndex,
			int columnIndex,
			boolean cellEditable) {
		// Unlike configureColor, this has no validation-error exit, so Weekday rows stay bold even
		// then.
		super.configureFont(component, hasFocus, isRowSelected, tableCellValue, rowIndex, columnIndex, cellEditable);

		Entity entity = tableCellValue.getEntity();
		if(EntityType.getInstance("BASE", "Weekday").equals(entity.getType())) {
			component.setFont(component.getFont().deriveFont(Font.BOLD));
		}
	}

}
