/*
 * Checkbox look for dialog tri-state boxes: the partial image for the partial state, otherwise the
 * inherited image choice.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.gui.tools.ECSCheckBoxUI;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class TriStateCheckboxUi extends ECSCheckBoxUI {

	protected ImageIcon partialImage;

	public TriStateCheckboxUi(IGuiContext context, ILocal local) {
		super(context, local);

		// The partial icon is loaded once, scaled to the height of the configured "checkbox-font".
		int height = GuiTools.getFontHeight(GuiGetter.getFont(context, local, "checkbox-font"));
		partialImage =
			ResourceLoader.getInstance().loadImageIcon(partial, height, darkTheme);
	}

	/**
	 * Only a TriStateCheckBox in the partial state gets the partial image. Checked, unchecked and
	 * plain checkboxes fall through to the superclass.
	 */
	public Image determineImage(JCheckBox cb, Image gray) {
		if(cb instanceof TriStateCheckBox) {
			TriStateCheckBox checkbox = (TriStateCheckBox)cb;
			if (checkbox.getState() == TriStateCheckBox.STATE_PARTIAL) {
				return partialImage.getImage();
			}
		}

		return super.determineImage(cb, gray);
	}

}
