/*
 * Checkbox look for tri-state boxes drawn inside table cells: the partial image is supplied for a
 * TriStateCheckBox in the partial state, and null otherwise.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.gui.tools.ECSTableCellCheckBoxUI;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.ResourceLoader;

import java.awt.Image;

import javax.swing.JCheckBox;

public class TableCellTriStateCheckboxUi extends ECSTableCellCheckBoxUI {

	public TableCellTriStateCheckboxUi(IGuiContext context, ILocal local) {
		super(context, local);
	}

	/**
	 * The icon is reloaded on every call, sized by the checkbox font, even when it ends up unused.
	 */
	public Image determineImage(JCheckBox cb) {
		Image partialImage =
				ResourceLoader.getInstance().loadImageIcon("field.TriStateCheckBox.icon", cb.getFont()).getImage();

		if(cb instanceof TriStateCheckBox) {
			TriStateCheckBox checkbox = (TriStateCheckBox)cb;
			if (checkbox.getState() == TriStateCheckBox.STATE_PARTIAL) {
				return partialImage;
			}
		}
		return null;
	}
}
