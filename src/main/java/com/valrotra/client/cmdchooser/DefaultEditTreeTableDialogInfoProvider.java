/*
 * Supplies the dialog info for the tree-table edit dialog, passing the fixed string "Update"
 * together with the caller's arguments. As a result, every dialog info built here carries that
 * same string no matter which entity or field is being edited.
 */
package com.valrotra.client.cmdchooser;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

/**
 * Default <code>EditTreeTableDialogInfoProvider</code> creating the
 * dialog info for the "Update" edit dialog.
 */
class DefaultEditTreeTableDialogInfoProvider implements EditTreeTableDialogInfoProvider
{

	@Override
	public IDialogInfo createDialogInfo( final Dialog currentDialog,
	                                     final EntityHandle entityHandle,
	                                     final EntityType type,
	                                     final IValueField valueField,
	                                     final AttributeKey editKey,
	                                     final EntityHandle selectedHandle )
	{
		// The arguments are forwarded unchanged and in their given order, with the literal
		// "Update" inserted third, between the entity handle and the type.
		return new IDialogInfo.DefaultDialogInfo( currentDialog, entityHandle, "Update", type, valueField, editKey, selectedHandle );
	}

}
