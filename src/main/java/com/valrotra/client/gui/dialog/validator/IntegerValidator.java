/*
 * Checks that non-empty field text parses as an integer for the field's attribute type. On failure
 * it reports a translated message with the type's label and the text. Empty text, or text that
 * parses, goes on to the base class's required-value check.
 */
package com.valrotra.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public class IntegerValidator extends ValueFieldValidatorImpl {
    private static Logger log = Logger.getLogger(IntegerValidator.class);

    public boolean validate(IValueField field, IDialogInfo dialog) {
    	String text = getText(field);
        if (!text.isEmpty()) {
            try {
                // Any exception from parsing counts as invalid input, not only number format
                // errors.
                AttributeValueConverter.parseIntegerString(text, field.getAttributeType());
            } catch (Exception e) {
                dialog.error(Translations.get("view.form.validation.integer.message",
                		field.getAttributeType().getLabel(), text));
                return false;
            }
        }
        return super.validate(field, dialog);
    }
}
