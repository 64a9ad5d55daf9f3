/*
 * BasePopupExtension whose createContent override returns the base class's result, so its popup
 * shows the DefaultContent attribute label.
 */
package com.valrotra.client.gui.dialog.extension;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.AttributeComponent;

import javax.swing.JComponent;

public class TestExtension extends BasePopupExtension {

	/**
	 * Returns a null component and does nothing on update.
	 */
	private static class TestContent implements IExtensionContent {
		public JComponent getComponent(ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent) {
			return null;
		}

		public void update(ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		}

	}

	/**
	 * Delegates to super, so a DefaultContent is created.
	 */
	@Override
	protected IExtensionContent createContent(final ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		return super.createContent( extensionPopup, dialogForm, attributeComponent);
	}

	
}
