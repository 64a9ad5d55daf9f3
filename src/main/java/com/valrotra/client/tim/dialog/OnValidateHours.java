/*
 * Validation hook that puts a BASE Hours attribute of 0 into an empty hours field and leaves any
 * existing value unchanged.
 */
package com.valrotra.client.tim.dialog;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.datamodel.Attribute;

public class OnValidateHours
{
  public void onValidateHours(IValueField field, IDialogInfo dialog) {
	  if (field.getValue() == null) {
		  field.setValue(new Attribute("Hours", "BASE", 0));
	  }
  }
}
