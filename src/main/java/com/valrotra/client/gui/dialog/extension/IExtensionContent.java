/*
 * Supplies the component shown inside an ExtensionPopup; BasePopupExtension calls getComponent
 * once after creation, then update and getComponent on every opening.
 */
package com.valrotra.client.gui.dialog.extension;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.AttributeComponent;

import javax.swing.JComponent;

public interface IExtensionContent {

	public JComponent getComponent(ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent);

	public void update(ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent);

}
