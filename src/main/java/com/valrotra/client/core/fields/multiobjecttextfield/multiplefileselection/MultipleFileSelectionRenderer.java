package com.valrotra.client.core.fields.multiobjecttextfield.multiplefileselection;

import com.valrotra.client.core.fields.multiobjecttextfield.MultiObjectTextRenderer;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.MouseOverIndicator;

import java.awt.Component;

import javax.swing.JList;

/**
 * Shows each chosen file by its naming, with the file's path as tooltip.
 */
public class MultipleFileSelectionRenderer extends MultiObjectTextRenderer {

	public MultipleFileSelectionRenderer(MouseOverIndicator mouseOverIndicator, boolean darkTheme) {
		super(mouseOverIndicator, darkTheme);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The superclass is called first so that the text and tooltip set below replace whatever
		// it set.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Every list value is a FileWithNaming, including the prototype value.
		FileWithNaming fileWithNaming = (FileWithNaming) value;
		setText(fileWithNaming.getNaming());
		// The absolute path is shown even when the file was given as a relative path.
		setToolTipText(fileWithNaming.getFile().getAbsolutePath());
		return this;
	}
}
