/*
 * Colors the foreground of rows whose entity carries a SubstanceGroups attribute, testing three
 * conditions in order: the entity type is Substance, its groups contain the runtime parameter
 * ${SubstanceGroupName}, and its Prohibited flag is set. Each matching condition overwrites the
 * color set before it, so prohibited wins over group, and group wins over substance. Each
 * condition has a brighter variant for selected rows.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.datamodel.AttributeKey;

import java.awt.Color;
import java.util.List;

import javax.swing.JComponent;

/**Colors rows by substance type, membership in the configured substance group and the prohibited flag.
*/
public class SubstanceHighlighter extends AttributeCellRenderer {
	/**
	 * Fixed RGB colors, one plain and one selected variant per condition; none of them are read
	 * from settings.
	 */
	Color substanceColor = new Color(0, 0, 150);
	Color substanceSelectedColor = new Color(0, 0, 230);
	Color groupColor = new Color(170, 150, 0);
	Color groupSelectedColor = new Color(255, 255, 0);
	Color prohibitedColor = new Color(170, 0, 0);
	Color prohibitedSelectedColor = new Color(255, 20, 20);
	
	public SubstanceHighlighter(IView iView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
		super(iView, rowHighlightingEnabled,man,withIcon,contextSelection,jideTable, displayGhostSelection);
	}

	@Override
	protected void configureColor(JComponent component, boolean hasFocus,
			boolean isRowSelected, TableCellValue tableCellValue,
			int rowIndex,int columnIndex,
			boolean cellEditable) {
		super.configureColor(component, hasFocus, isRowSelected,
				tableCellValue,
				rowIndex, columnIndex, cellEditable);
		// Entities without a SubstanceGroups attribute keep the base renderer's colors untouched.
		if(!tableCellValue.getEntity().hasAttribute(AttributeKey.getInstance("SubstanceGroups","BASE")))
			return;
		List<String> groups=tableCellValue.getEntity().getAttribute(AttributeKey.getInstance("SubstanceGroups","BASE")).getListValue(String.class);
		boolean substance=(tableCellValue.getEntity().getAttribute(AttributeKey.getInstance("EntityType", "BASE")).getStringValue().equals("Substance"));
		boolean prohibited=(tableCellValue.getEntity().getAttribute(AttributeKey.getInstance("Prohibited", "BASE")).getBooleanValue());
		
		if(substance)
			if(isRowSelected)
				component.setForeground(substanceSelectedColor);
			else
				component.setForeground(substanceColor);
		
		// The group name is read from the application runtime parameters on every render, so a
		// changed parameter applies from the next repaint.
		if(groups.contains(Application.instance().getRuntimeParameter("${SubstanceGroupName}")))
			if(isRowSelected)
				component.setForeground(groupSelectedColor);
			else
				component.setForeground(groupColor);
		if(prohibited)
			if(isRowSelected)
				component.setForeground(prohibitedSelectedColor);
			else
				component.setForeground(prohibitedColor);
	}
}
