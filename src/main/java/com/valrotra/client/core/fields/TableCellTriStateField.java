/*
 * Table-cell variant of TriStateField that overrides only checkbox creation, installing
 * TableCellTriStateCheckboxUi instead of TriStateCheckboxUi.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Color;

public class TableCellTriStateField extends TriStateField {

	@Override
	protected TriStateCheckBox createCheckbox(IGuiContext context, ILocal local, String toolTip, boolean isEnabled) {
		// Same setup as the parent's createCheckbox; only the UI installed below differs.
		TriStateCheckBox component = new TriStateCheckBox();
		Color color = GuiGetter.getColor(context, local, "checkbox-background", null);
		if (color != null) {
			component.putClientProperty("iconColor", color);
			component.setOpaque(false);
		}
		component.setEnabled(isEnabled);
		ComponentFactory.setToolTip(toolTip, component);
		component.setUI(new TableCellTriStateCheckboxUi(context, local));
		return component;
	}

}
