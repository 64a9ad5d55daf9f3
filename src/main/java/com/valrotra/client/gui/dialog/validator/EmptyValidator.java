/*
 * Validator and value filter that accepts every offered valid value and every field. It creates no
 * configuration node and loads nothing, for places where such an object is required but no check
 * is wanted.
 */
package com.valrotra.client.gui.dialog.validator;

import com.veltaren.client.gui.dialog.validator.IValueFilter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;

public class EmptyValidator implements IValueFieldValidator, IValueFilter {
	@Override
	public boolean accepts(IValueField field, IDialogInfo dialog, ValidValueObject vvo){
		return true;
	}
	
	@Override
	public boolean validate(IValueField field, IDialogInfo dialog) {
		return true;
	}

	@Override
	public CfgNode createNode(String name) {
		// Returns null, so there is no configuration to store for this validator.
		return null;
	}

	@Override
	public void load(CfgNode node) {
		
	}

}
