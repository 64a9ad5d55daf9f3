/*
 * Declares one factory method that builds an IDialogInfo for editing an attribute of a tree-table
 * entity, from the dialog, handle, entity type, value field, attribute key and parent handle.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

public interface EditTreeTableDialogInfoProvider
{
   IDialogInfo createDialogInfo(Dialog dialog, EntityHandle handle, EntityType entityType, final IValueField valueField, final AttributeKey key, final EntityHandle parentHandle);
}
