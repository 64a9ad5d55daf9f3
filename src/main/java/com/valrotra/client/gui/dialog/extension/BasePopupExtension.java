/*
 * Popup-based IExtension: getExtensionHandler creates a new ExtensionPopup per call, and that
 * popup calls getComponent each time it opens. The content comes from createContent, which
 * subclasses override, and is then reused and updated.
 */
package com.valrotra.client.gui.dialog.extension;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JComponent;

public class BasePopupExtension implements IExtension {

	private String iconPath;

	/**
	 * Created lazily by getComponent and shared by every ExtensionPopup of this instance.
	 */
	private IExtensionContent content;
	
	/**
	 * configures this extension to the values defined in the node
	 */
	public void configure(CfgNode node) throws CfgException {
		// Falls back to "icons/16x16/about.png" when the node has no icon attribute.
		iconPath=node.getAttribute("icon","icons/16x16/about.png");
	}

	protected JComponent getComponent(final ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		if ( content == null){
			content = createContent( extensionPopup, dialogForm, attributeComponent);
			// Builds the component before the first update, since DefaultContent.update writes to
			// a label that only getComponent creates.
			content.getComponent(extensionPopup, dialogForm, attributeComponent);
		}
		// Runs on every opening, so the shown text follows the attribute's current value.
		content.update(extensionPopup, dialogForm, attributeComponent);
		return content.getComponent(extensionPopup, dialogForm, attributeComponent);
	}

	public String getIconPath() {
		return iconPath;
	}

	public boolean isAvailable(IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		return true;
	}
	
	
	protected IExtensionContent createContent(final ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		return new DefaultContent();
	}

	/**
	 * returns the extension handler
	 */
	public IExtensionHandler getExtensionHandler(IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		return new ExtensionPopup(this, attributeComponent, dialogForm);
	}

}
