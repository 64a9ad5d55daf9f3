package com.valrotra.client.gui.dialog.extension;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * An extension that can be configured from a configuration node and can provide a handler for an
 * attribute of a dialog.
 */
public interface IExtension {

	/**
	 * configures this extension to the values defined in the node
	 */
	public void configure(CfgNode node) throws CfgException;
	
	/**
	 * returns the icon path
	 */
	public String getIconPath();
	
	/**
	 * returns true if this extension is available. can be used to
	 * activate or deactivate it for specific cases.
	 */
	public boolean isAvailable(IDialogProvider dialogForm, AttributeComponent attributeComponent);

	/**
	 * Returns the handler that acts on this extension for the given dialog and attribute.
	 */
	public IExtensionHandler getExtensionHandler( IDialogProvider dialogForm, AttributeComponent attributeComponent);

}
