/*
 * Colors and sets tooltips for the hyphen-named cells of a resource plan table, using companion
 * attributes on the same entity. For such a cell the renderer reads the name plus "-Sum" to pick a
 * background and the name plus "-Tooltip" for the tooltip. Both companion keys keep the system and
 * identifier of the cell's key. Group rows, other entity types and names without a hyphen keep the
 * inherited coloring.
 */
package com.valrotra.client.tim.simpletree;

import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.simplegrouptable.GroupRowWrapper;
import com.valrotra.client.simpletree.AttributeCellRenderer;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;

import java.awt.Color;

import javax.swing.JComponent;

public class ResourcePlanTableRenderer extends AttributeCellRenderer {


	public ResourcePlanTableRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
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

		// No selection branch exists here, so selected rows and group rows show whatever the
		// inherited renderer chose.
		if(GroupRowWrapper.ENTITY_GROUP_TYPE.equals(entity.getType())) {
			return;
		}

		if(EntityType.getInstance("BASE", "ResourcePlanEntry").equals(entity.getType())) {
			AttributeKey current = tableCellValue.getAttributeKey();
			if(!current.getName().contains("-")) {
				return;
			}

			boolean unevenRow = rowIndex % 2 == 1;
			// For example, a cell keyed "A-B" reads its total from "A-B-Sum". Without that
			// attribute the cell keeps the inherited colors.
			AttributeKey weekSum = AttributeKey.getInstance(
					current.getName() + "-Sum",
					current.getSystem(),
					current.getIdentifier());

			if(!entity.hasAttribute(weekSum)) {
				return;
			}

			double days = entity.getAttribute(weekSum).getDoubleValue();
			// A total of exactly 5.0 gives bright green, more than 5.0 gives muted red, and above
			// 0.0 but below 5.0 gives pale green. Zero or negative totals leave the background
			// unchanged.
			if(days == 5.0) {
				component.setBackground(new Color(0x00,0xfa,0x00));
			}
			else if (days > 5.0) {
				component.setBackground(new Color(0xc8,0x64,0x64));
			}
			else if (days > 0.0){
				component.setBackground(new Color(0xc8,0xfa,0xc8));
			}
		}
	}

	@Override
	protected String getToolTipText(TableCellValue tableCellValue, int rowIndex, int columnIndex) {
		String attributeName = tableCellValue.getAttributeKey().getName();
		if(attributeName.contains("-")) {
			Entity entity = tableCellValue.getEntity();
			AttributeKey entryTooltip = AttributeKey.getInstance(
					attributeName + "-Tooltip",
					tableCellValue.getAttributeKey().getSystem(),
					tableCellValue.getAttributeKey().getIdentifier());
			// A hyphenated name with no tooltip companion shows the attribute name itself.
			if(!entity.hasAttribute(entryTooltip)) {
				return attributeName;
			}
			return entity.getAttribute(entryTooltip).getStringValue();
		}

		return super.getToolTipText(tableCellValue, rowIndex, columnIndex);
	}
}
