/*
 * Callback interface with one visit method per dialog component kind: attribute, button and popup.
 */
package com.veltaren.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.dialog.model.PopupComponent;

public interface ComponentVisitor
{
	public void visitAttribute(AttributeComponent attribute);

	public void visitButton(ButtonComponent button);

	public void visitPopup(PopupComponent popup);
}
