/*
 * Swing focus verifier that validates a value field through the form panel when focus leaves it.
 * Validation runs only if the field's component is an AttributeComponent flagged to validate on
 * focus loss. It always returns true, so a bad value is reported through the dialog but never
 * keeps the focus in the field.
 */
package com.valrotra.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.tools.translator.Translations;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

/**
 * Verify a {@link IValueField} if the focus leaves the field.
 */
public class AttributeFieldVerifier extends InputVerifier {
    IValueField field;
    IDialogInfo dialog;

    public AttributeFieldVerifier(IValueField field, IDialogInfo dialog) {
        this.field = field;
        this.dialog = dialog;
    }

    /* (non-Javadoc)
     * @see InputVerifier#verify(javax.swing.JComponent)
     */
    public boolean verify(JComponent input) {
        // The component Swing passes in is ignored; the field and dialog given to the constructor
        // decide both whether to validate and what is validated.
        if (field.getFieldComponent() instanceof AttributeComponent
                && ((AttributeComponent)field.getFieldComponent()).isValidateOnFocusLost())
            AbstractFormPanel.validateValueField(field,
                    dialog,
                    true,
                    Translations.getTranslator());
        return true;
    }
}
