/*
 * Decides whether a candidate valid value is acceptable for a field in a dialog, and saves or
 * restores its own settings through configuration nodes.
 */
package com.veltaren.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;

public interface IValueFilter
{
	boolean accepts(IValueField field, IDialogInfo dialog, ValidValueObject value);
	
	CfgNode createNode(String cfgName);

	void load(CfgNode child);

}
