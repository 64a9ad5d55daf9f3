package com.valrotra.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public class LongValidator extends ValueFieldValidatorImpl {
    private static Logger log = Logger.getLogger(LongValidator.class);

    public boolean validate(IValueField field, IDialogInfo dialog) {
    	// Empty text is not parsed, so only the required flag decides it.
    	String text = getText(field);
        if (!text.isEmpty()) {
            try {
                // The parsed value is discarded; the call is only there to throw on text that is
                // not a long.
                AttributeValueConverter.parseLongString(text, field.getAttributeType());
            } catch (Exception e) {
                dialog.error(Translations.get("view.form.validation.long.message",
                		field.getAttributeType().getLabel(), text));
                return false;
            }
        }
        return super.validate(field, dialog);
    }
}
