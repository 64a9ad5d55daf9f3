/*
 * Declares a view that shows details of entities in a dialog form, combining the general view
 * contract with a dialog form container. A command, its context, an entity handle and a dialog are
 * passed in to show, with an optional prebuilt form component. Attributes can then be set, tested
 * and read back by key.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;

/**
 * Defines a view that is specialized to show details about one or more
 * entities.
 * 
 */
public interface IInfoView extends IView, IDialogFormContainer
{
	public void show(Command command, CommandContext context, EntityHandle handle, Dialog dialog);

	/**
	 * This overload takes the FormComponent to display explicitly, while the other overload
	 * receives only the dialog.
	 */
	public void show(Command command, CommandContext context, EntityHandle handle, FormComponent form, Dialog dialog);

	public void setAttribute( Attribute attribute );

	public boolean hasAttribute( AttributeKey key );

	public AbstractFormPanel.ValueFields getAttributes( AttributeKey key );

	public Dialog getDialog();

	public void clean();
}
