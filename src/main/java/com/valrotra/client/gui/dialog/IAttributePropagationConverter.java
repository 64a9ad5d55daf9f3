package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.datamodel.AttributeKey;

/**
 * Special converter for an attribute propagation
 * from a source AttributeField to a target
 * AttributeField.
 * 
 *
 */
public interface IAttributePropagationConverter {
	/**
	 * Method used to convert the value from
	 * the source attribute field to the 
	 * targetField.
	 * @param dlgInfo the dialog info
	 * @param sourceField the source field
	 * @param sourceValue the source value
	 * @param targetKey the target key
	 * @param targetField the target field
	 * @return the new target value to set
	 */
	public Object convert(IDialogInfo dlgInfo, AttributeField sourceField, final Object sourceValue, final AttributeKey targetKey, AttributeField targetField);
}
