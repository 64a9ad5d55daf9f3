/*
 * Provides the component under which an ExtensionPopup is shown.
 */
package com.valrotra.client.gui.dialog.extension;

import javax.swing.JComponent;

public interface IExtensionInvoker {
	
	public JComponent getComponent();
}
