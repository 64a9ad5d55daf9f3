/*
 * Checks a field's text as a double for its attribute type, then against the type's length and
 * pattern rules, and reports either failure through the dialog with the same translated message.
 * Text that passes, and empty text, go on to the base class's required-value check.
 */
package com.valrotra.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.datamodel.ValidationException;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Validates that a field contains a parseable double value.
 */
public class DoubleValidator extends ValueFieldValidatorImpl {
    private static Logger log = Logger.getLogger(DoubleValidator.class);

    /* (non-Javadoc)
     * @see IValueFieldValidator#validate(IValueField, IDialogInfo)
     */
    public boolean validate(IValueField field, IDialogInfo dialog) {
    	String text = getText(field);
        // Empty text skips parsing, so an empty optional field passes and an empty required one is
        // caught by super.validate.
        if (!text.isEmpty()) {
            try {
                AttributeValueConverter.parseDoubleString(text, field.getAttributeType());
                // The inner catch handles only a ValidationException from the length and pattern
                // check. Any other exception, including one from parseDoubleString, reaches the
                // outer catch, which also writes a debug log line.
                try {
                	field.getAttributeType().validateLengthAndPattern(text);
                } catch (ValidationException ve) {
                    dialog.error(Translations.get("view.form.validation.double.message",
                    		field.getAttributeType().getLabel(), text));
                    return false;
                }
            } catch (Exception e) {
                dialog.error(Translations.get("view.form.validation.double.message",
                		field.getAttributeType().getLabel(), text));
                if (log.isDebugEnabled())
                    log.debug("Parse error for double field "+
                              field.getAttributeType().getLabel());
                return false;
            }
        }
        return super.validate(field, dialog);
    }
}
