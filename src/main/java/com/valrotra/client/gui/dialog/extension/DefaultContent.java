/*
 * Default popup content: a panel holding one label that shows an attribute as "name = value".
 * getComponent builds the panel once and returns that cached panel afterwards, while update
 * rewrites the label text.
 */
package com.valrotra.client.gui.dialog.extension;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class DefaultContent implements IExtensionContent {

	private JLabel label;
	private JPanel panel;

	/**
	 * creates and returns the components. does not add listeners.
	 */
	public JComponent getComponent(ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		if ( panel != null){
			return panel;
		}
		// Look and feel come from the dialog's GUI context and the local settings loaded for the
		// attribute's node.
		IGuiContext context = dialogForm.getGuiContext();
		ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
		
		
		panel = ComponentFactory.PANEL.create(context, local, new BorderLayout());
		label = ComponentFactory.LABEL.create(context, local);
		panel.add( label, BorderLayout.CENTER);
		return panel;
	}

	public void update(ExtensionPopup extensionPopup, IDialogProvider dialogForm, AttributeComponent attributeComponent) {
		AttributeKey key = attributeComponent.getAttributeKey();
		Dialog dialogValues = dialogForm.getDialogInfo().getDialog();
		// The attribute is looked up by key in the dialog's current data; label must already
		// exist, so getComponent has to run before update.
		Attribute attribute = dialogValues.getAttribute(key);
		label.setText(attribute.getName() + " = " + attribute.getValue()); //$NON-NLS-1$

	}
	

}
