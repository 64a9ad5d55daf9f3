package com.valrotra.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * IValueFieldValidator implementation that can be used as default
 * validator for ValueFields or Attribute Fields. It checks the
 * attribute types required-attribute and returns an error, if the
 * ValueField does not contain a value but is required.
 */
public class ValueFieldValidatorImpl implements IValueFieldValidator {
    /* (non-Javadoc)
     * @see IValueFieldValidator#validate(IValueField, IDialogInfo)
     */
    public boolean validate(IValueField field, IDialogInfo dialog) {
        // A required field without a value fails and shows the required message with the attribute
        // label.
        if (field.getAttributeType().isRequired() &&
            !field.hasValue()) {
            dialog.error(Translations.get("view.form.validation.required.message", field.getAttributeType().getLabel()));
            return false;
        }
        return true;
    }

	@Override
	public CfgNode createNode(String name) {
		return null;
	}

	@Override
	public void load(CfgNode node) {
		
	}

	/**
	 * Reads raw text from a JTextField or from the selected combobox item; any other component
	 * gives "", so the number validators skip parsing for it.
	 */
	public static String getText(IValueField field) {
		JComponent component = field.getComponent();
		 if(component instanceof JTextField)
		 {
			return ((JTextField)component).getText(); 
		 }
		 else if(component instanceof JComboBox)
		 {
			Object selectedItem = ((JComboBox) component).getSelectedItem();
			// A combobox with no selection gives "" rather than null, so callers can call isEmpty
			// without a null check.
			return selectedItem != null ? selectedItem.toString() : "";
		 }
		 else
		 {
			 return "";
		 }
	}
}
