package com.valrotra.client.gui.dialog.extension;

/**
 * Performs an extension's action when it is invoked.
 */
public interface IExtensionHandler {
	
	/**
	 * handles an extension for the given extension invoker
	 */

	public void handleExtension(IExtensionInvoker invoker);
}
