/*
 * Renders each list entry as the ValidValueObject's displayed text, with its image as icon when
 * present and a tooltip, after the base renderer has prepared the component. Every value must be a
 * ValidValueObject, as the cast assumes.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontalentityselectionlist;

import com.valrotra.client.core.fields.multiobjecttextfield.MultiObjectTextRenderer;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.MouseOverIndicator;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;

import java.awt.Component;

import javax.swing.JList;

public class HorizontalEntitySelectionListRenderer extends MultiObjectTextRenderer {

	public HorizontalEntitySelectionListRenderer(MouseOverIndicator mouseOverIndicator, boolean darkTheme) {
		super(mouseOverIndicator, darkTheme);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		ValidValueObject vvo = (ValidValueObject)value;
		setText(vvo.getDisplayedValue());
		if (vvo.getImage() != null)
			setIcon(vvo.getImage().getIcon(ResourceLoader.getInstance(), getFont(), darkTheme));
		// Falls back to the displayed text when the entry carries no tooltip property.
		setToolTipText(vvo.getProperty("tooltip") != null ?  vvo.getProperty("tooltip") : vvo.getDisplayedValue());
		return this;
	}
}
