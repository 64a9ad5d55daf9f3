/*
 * A tab component for popup content that always reports itself as not modifiable and otherwise
 * behaves as TabComponent.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.tools.configuration.CfgNode;

/**
 * Specialized tab component for popups.
 */
public class PopupTabComponent extends TabComponent implements IComponentListener {
	public PopupTabComponent(CfgNode node, boolean showLabel) {
		super(node, showLabel);
	}

	@Override
	public boolean isModifiable() {
		return false;
	}
	
	
}
